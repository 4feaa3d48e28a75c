/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent routes each request:
 * Playlist.PlaylistLoader reads and writes files, and Playlist.PlaylistBuilder builds an expanded
 * playlist. A successful result replaces the static currentPlaylist, which other components read
 * through getCurrentPlaylist. Each step records its PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it with readStatus. Expanding and saving start
 * from currentPlaylist, so a load must succeed first.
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

public class Radio87552_PlaylistManager extends IntentService {

	/**
	 * Name of the private shared preferences file that holds the last PlaylistStatus under
	 * PREF_STATUS.
	 */
	static final String PLAYLIST_MANAGER = "net.mivorio.dev278432.app444400.Radio87552.PlaylistManager";
	static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a namespace without the "Radio87552" part
	static final String EXTRA_NAMESPACE = "net.mivorio.dev278432.app444400.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";
	static final String EXTRA_FILES_RESID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPE_RESID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // one day

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance and is shared with callers of
	 * getCurrentPlaylist; only the worker thread assigns it in this class apart from
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the loader for a load and also the writer for a save, so onDestroy and cancel act on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only by a cancel request in the shown code and never reset, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio87552_PlaylistManager() {
		super("Radio87552_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an expansion may
	 * end with an automatic save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would use DEFAULT_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusValue = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}
		
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader field holds the writer, so it is left running;
		// the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

				// A null or empty filename ends the request as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Checked after the load returns because cancel requests arrive on the main
					// thread while this worker is busy.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// On null, loadPlaylist has already set the status, such as STALE or
					// NOT_FOUND, and that name travels in EXTRA_STATUS.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = loadedPlaylist;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;

					// Each resource id defaults to 0 when the extra is absent, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Auto-save needs a non-empty filename and the flag. A null filename still
					// reads the flag, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean autoSave = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id and name, then adds tracks from
							// the four parallel string arrays.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id,
									originalPlaylist.name);

							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the original's folder and source.
								playlistExpander.folder = originalPlaylist.folder;
								playlistExpander.source = originalPlaylist.source;
								expandedPlaylist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during addTracks or build is reported as
					// CANCELLED_EXPANDING, even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Order matters: status becomes EXPANDED, AudioService is notified,
					// currentPlaylist is replaced, the broadcast goes out, and only then the
					// optional save runs, moving the status through SAVING to SAVED or
					// ERROR_SAVING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the expanded playlist before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (autoSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds now, which may have been replaced by a load
				// or expansion earlier in the queue.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once,
			// whereas onHandleIntent would wait behind the running job. super still queues the
			// intent, but onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file loads, is fresh enough and parses. currentTime is taken before
	 * load, so time spent loading does not add to the age. Example: with maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms before currentTime, fileAge exceeds maxAge and the status becomes
	 * STALE. A timestamp later than currentTime gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled or failed load returns null without touching the status, leaving
				// LOADING for onHandleIntent to replace or report.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return loadedPlaylist;
				}

				long fileAge = currentTime - playlistLoader.timestamp;

				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = playlistLoader.readPlaylist(this);

				loadedPlaylist = playlist;

				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before onHandleIntent makes it current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// the playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				// there was an error reading or parsing the playlist file
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the field, so a later cancel targets this
	 * writer. Any failure, including a null playlist or an empty filename, ends as ERROR_SAVING
	 * with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException ex) {
					// there was an error writing the playlist file
					ex.printStackTrace();
				}
			}
		}

		if (saved) {
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS and adds the filename and playlist id only
	 * when they are non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
