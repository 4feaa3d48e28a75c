/*
 * Runs playlist loading, expanding and saving as queued IntentService work and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE to
 * loadPlaylist, an inline PlaylistBuilder step and savePlaylist, while onStartCommand handles
 * CANCEL on the calling thread by flagging the running loader and builder. The resulting playlist
 * is kept in a static field shared with callers and AudioService. Every status change is written
 * both to a volatile field and to SharedPreferences, so static helpers can query progress from any
 * Context.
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

/*
 * Service that loads, expands and saves Playlist files.
 * Optionally expands a Playlist based on resource files.
 * Only one Playlist is kept in memory.
 */
public class Radio140763_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the command actions and the broadcast actions, so a loaded broadcast's
	 * action is ACTION_BASE + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_BASE =
			"net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.";
	private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * Preferences file holding one key, PREFS_STATUS, whose value is the name of the last
	 * PlaylistStatus set.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio140763.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Long extra for the largest accepted age of a loaded file; zero or a negative value turns the
	 * age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

	/**
	 * The one playlist held in memory; static, so it outlives a single service instance and is
	 * read by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread; once true it stays true for
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, and onDestroy reads
	 * it to avoid interrupting a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so cancellation and onDestroy can reach
	 * whichever one is active.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager bcMgr;

	public Radio140763_PlaylistManager() {
		super("Radio140763_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loading and saving both count EXPANDING as true, since an expand may end with a save of the
	 * result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Radio140763_PlaylistManager.ACTION_LOAD,
				null, ctx, Radio140763_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Radio140763_PlaylistManager.currentPlaylist = pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain a reference to the LocalBroadcastManager.
		bcMgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is never stopped here; a pending or running load is marked cancelled only
			// when no save is running.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the builder is cancelled even while a save is running.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			// Stop the builder.
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Each branch sets a starting
	 * status, then ends with a result status and a matching broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename;
				final long maxAgeMillis;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Don't broadcast if cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(builder == null || !builder.isCancelled())) {
						// A null result carries its reason in status (STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed quietly).
						if (pl != null) {
							if (pl != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only after a load that was
								// neither cancelled nor empty.
								Radio140763_PlaylistManager.currentPlaylist = pl;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								bcMgr.sendBroadcast(bcIntent);
							}
						} else {
							// Send a notification that no Playlist was loaded.
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcMgr.sendBroadcast(bcIntent);
						}
					} else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Bad filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once into a local, so a concurrent setCurrentPlaylist cannot change the
				// source halfway through expanding.
				Playlist currPl = Radio140763_PlaylistManager.currentPlaylist;
				if (currPl != null) {
					// Get existing Playlist ID.
					String playlistId = currPl.id;
					Playlist pl = null;

					final String filename;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not the
					// empty string.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Don't expand if cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPl.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Create a playlist builder, which copies &
							// expands the given Playlist.
							builder = new Playlist.PlaylistBuilder(
									currPl.id, currPl.name);
							if (builder != null) {
								// The four arrays are handed to addTracks together, so the extras
								// must name matching arrays of resource strings.
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);

								// Set additional Playlist values in builder.
								builder.description = currPl.description;
								builder.artwork = currPl.artwork;
								builder.author = currPl.author;
								builder.folder = currPl.folder;
								// Expand the Playlist.
								Playlist.PlaylistBuilder pb = builder.addTracks(files,
										titles, descriptions, trackTypes);
								pl = pb.build();
							}
						}
					}
					// Checked before the result, so a cancel that leaves a built playlist is still
					// reported as CANCELLED_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						// AudioService is given the expanded playlist, which then becomes
						// current.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service.
						AudioService.onPlaylistExpanded(pl);
						// Send a notification that a Playlist was expanded.
						if (pl != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is told first, then the expanded playlist, which keeps
							// the old id and name, replaces the current one.
							Radio140763_PlaylistManager.currentPlaylist = pl;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							bcMgr.sendBroadcast(bcIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners see the expansion before
						// any PLAYLIST_SAVED or error from the save.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						// Error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current Playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename = null;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(Radio140763_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * builder while onHandleIntent is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the loaded playlist, or null with status showing why; only a fresh file is read and
	 * passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading is not added to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// load can leave the loader cancelled or failed without throwing; null is returned
				// and the status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) return null;
				final long ts = loader.timestamp;
				final long age = now - ts;
				// With a one-day limit and a timestamp two days old, age is 172,800,000 >
				// 86,400,000, giving STALE; a timestamp later than now (negative age) is also
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// If we get here, a new playlist was loaded.
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reports success with PLAYLIST_SAVED, or failure (null playlist, null or empty filename,
	 * IOException) with ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean success = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saving loader, so onDestroy and CANCEL then act on
			// this save.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				// Send a notification that a Playlist was saved.
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				bcMgr.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS carries the status set just before the call, which lets receivers tell
	 * cancellation apart from errors.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send an error notification.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_BASE + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		bcMgr.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it parses the stored name
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			value = PlaylistStatus.valueOf(settings.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
}
