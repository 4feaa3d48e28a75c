/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, which handles one
 * queued intent at a time, and reports each outcome as a local broadcast. LOAD reads a file
 * through Playlist.PlaylistLoader, EXPAND rebuilds the last playlist with tracks taken from
 * string-array resources through Playlist.PlaylistBuilder, and SAVE writes the last playlist to a
 * file. The static lastPlaylist passes the result of a load or expansion on to later intents and
 * to getLastPlaylist callers. Each status change is also written to private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks work from any context. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work that is already running.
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

public class Radio91753_PlaylistManager extends IntentService {
	/**
	 * The preferences name is the action prefix with its trailing dot cut off. getActionPrefix is
	 * a static method, so calling it here does not depend on the order of field initialisation.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);	// removes dot
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Static, so it outlives a single service instance and stays until the process ends; it is
	 * written on the worker thread.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Radio91753_PlaylistManager() {
		super("Radio91753_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so one status answers both
	 * checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel marks the running
		// loader or builder at once instead of waiting behind it. The CANCEL intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a write in progress is not cut off when
		// the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours (86,400,000 ms). createLoadIntent always
				// sends 0, which turns off the age check in loadPlaylist.
				long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after the load returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist leaves the status set by loadPlaylist (STALE, NOT_FOUND
						// or ERROR_LOADING). If the loader failed without throwing, the status is
						// still LOADING. That status is sent in EXTRA_STATUS.
						if (playlist != null) {
							if (playlist != null) {
								Intent loadCompleted = new Intent();
								loadCompleted.setAction(BROADCAST_PLAYLIST_LOADED);
								loadCompleted.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast, so receivers can fetch
								// the playlist with getLastPlaylist.
								setLastPlaylist(playlist);
								loadCompleted.putExtra(EXTRA_FILENAME, filename);
								loadCompleted.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadCompleted);
							}
						} else {
							Intent cancelled = new Intent();
							cancelled.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							cancelled.addCategory(Intent.CATEGORY_DEFAULT);
							cancelled.putExtra(EXTRA_STATUS, status.name());
							cancelled.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(cancelled);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the last loaded or expanded playlist. If there is
				// none, it ends with ERROR_EXPANDING and no ids.
				Playlist playlist = getLastPlaylist();
				if (playlist != null) {
					String savePlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expanded = buildExpandedPlaylist(playlist, filesResId,
									titlesResId, descriptionsResId, typesResId, res);
						}
					}
					// The builder's own cancel flag is checked before its result is used, so a
					// cancelled build is reported even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(expanded);
							completed.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(completed);
						}
						// Saving runs inside the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds. savePlaylist rejects a null playlist or a
				// missing filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLastPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY, status.name());
				ed.commit();
			}
		}
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, Radio91753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistIo = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistIo != null) {
			try {
				long loadStart = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// do nothing
				} else {
					// Example: with loadStart 10,000 and timestamp 4,000, the age is 6,000 ms, so
					// a maxAge of 5,000 marks the file STALE. A timestamp later than loadStart
					// gives a negative age, which also counts as stale.
					long ageMs = loadStart - playlistIo.timestamp;
					if (maxAge > 0l && (ageMs < 0 || ageMs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only once the file is known to be fresh; a stale
						// file returns null.
						playlist = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist buildExpandedPlaylist(Playlist playlist,
										   int filesResId, int titlesResId, int descriptionsResId,
										   int typesResId, Resources res) {
		Playlist expanded;
		// Stored in a field so onStartCommand and onDestroy can cancel the build while it runs.
		expander = new Playlist.PlaylistBuilder(playlist.id,
				playlist.name);
		if (expander != null) {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// The source playlist's metadata and folder are copied onto the builder; only the tracks
			// come from the resource arrays.
			expander.author = playlist.author;
			expander.name = playlist.name;
			expander.folder = playlist.folder;
			expander.link = playlist.link;
			expanded = expander.addTracks(files, titles,
					descriptions, types).build();
		} else {
			expanded = null;
		}
		return expanded;
	}

	/**
	 * The new loader replaces playlistIo. While the status is SAVING, onDestroy does not cancel
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent completed = new Intent();
					completed.setAction(BROADCAST_PLAYLIST_SAVED);
					completed.addCategory(Intent.CATEGORY_DEFAULT);
					completed.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(completed);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on every path that does not return: a null playlist, a null or empty filename,
		// or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so setStatus must run before this call. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
}
