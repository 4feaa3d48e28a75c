/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each status change is also committed to private shared preferences, so
 * other components can poll it through readStatus and the is* helpers. LOAD reads a named file,
 * checks its age and publishes it as the static current playlist. EXPAND rebuilds the current
 * playlist from four string-array resources and can then save it, while SAVE writes the current
 * playlist to a file. CANCEL is acted on from the main thread in onStartCommand; the worker thread
 * then checks the flags and reports the matching CANCELLED_* status.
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

public class Radio262836_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the last value passed to setStatus and is the value sent in STATUS extras; volatile
	 * because the main and worker threads both read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors
	 * below; it changes only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL on the main thread and never cleared, so any later LOAD or EXPAND handled by
	 * this instance also reports cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null when the file is missing, stale, cancelled, unreadable or its load failed. On
	 * cancel or failure no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Try to load the requested file
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// To get here the file must have been found (though it might not have been fully loaded)
				if (!loader.isCancelled()) {
					// To get here the file must have been fully loaded

					// If loader failed, treat the same as cancelled
					if (!loader.hasFailed()) {
						// Check how old the data was at the time we started loading it
						long age = now - loader.timestamp;
						// A maxAge of zero or less turns the age check off. A negative age (a
						// timestamp in the future) also counts as stale; e.g. with maxAge
						// 86,400,000 and data 25 hours old, age is 90,000,000, so the status is
						// STALE and null is returned.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// Parse the file into a playlist
							Playlist playlist = loader.readPlaylist(this);
							// AudioService is told here, before onHandleIntent runs its
							// cancellation check and before currentPlaylist is replaced.
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
						}
					}
				}
			} catch (FileNotFoundException e) {
				// The caller sees null and sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING. Replacing loader
	 * here means onDestroy finds the save loader, which it leaves alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String downloadFileName) {
		if (playlist != null && downloadFileName != null && !"".equals(downloadFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, downloadFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", downloadFileName);
				broadcaster.sendBroadcast(intent);
				// Returning skips the error path below; only an IOException from save, or invalid
				// arguments, reach it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(downloadFileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast, so receivers can tell which step
	 * failed; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String downloadFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
		if (downloadFileName != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", downloadFileName);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Radio262836_PlaylistManager() {
		super("Radio262836_PlaylistManager");
	}

	/**
	 * The shared start of every action and broadcast string used here.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.LOAD", null, context, Radio262836_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled during a save, so a write in progress is not cut short; the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Ask the loader to cancel ASAP.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. CANCEL must act here,
	 * because onHandleIntent takes queued intents one at a time and would reach it only after the
	 * current job ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.CANCEL".equals(action)) {
				// Everything must stop ASAP!
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop this ASAP
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before validation, so every exit below must overwrite or
				// report it.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 24 hours, 86,400,000 ms.
				final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				// Need a filename to proceed
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Load the playlist
				Playlist newPlaylist = loadPlaylist(fileName, maxAge);

				// A playlist that finished loading but was cancelled meanwhile is neither stored
				// as current nor announced as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent out = new Intent();
						out.setAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_LOADED");
						out.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						out.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
						out.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(out);
					}
				} else {
					// With a null result the status is NOT_FOUND, STALE or ERROR_LOADING, or still
					// LOADING when the loader reported failure.
					Intent out = new Intent();
					out.setAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
					out.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(out);
					return;
				}
			} else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Taken once, so a change to currentPlaylist during expansion does not affect this
				// build.
				final Playlist oldPlaylist = currentPlaylist;
				// Nothing to expand without a current playlist
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				final String currentPlaylistId = oldPlaylist.id;
				// Each of the four ids defaults to 0 when absent, so the intent must supply real
				// string-array ids for getStringArray to succeed.
				final int filesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
				// An empty name disables saving, but a missing (null) name passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// Checked before any resources are read, so a CANCEL that arrived first stops the
				// job early.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the old id and name, so receivers can match the
						// expanded playlist to the one it replaces.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							// Copy the existing playlist's folder into the new builder, so its
							// asset tracks still play from it
							Playlist.PlaylistBuilder builder = expander;
							builder.folder = oldPlaylist.folder;
							// Append the tracks from the resource arrays
							newPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Catches a cancel that reached the builder while tracks were being added or
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					// EXPANDED is set and AudioService is told before currentPlaylist is replaced
					// and the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent out = new Intent();
						out.setAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						out.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						out.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(out);
					}
					// The save runs in this same call, so the stored status ends as SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, currentPlaylistId);
				}
			} else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Get the current playlist, if any.
	 *
	 * @return The current playlist, or null if none has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the shared playlist without going through the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the preferences rather than the field, so it reflects the last status committed by any
	 * instance; UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException for a
	 * name the enum lacks.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING or EXPANDING counts as busy; a finished, failed or cancelled status does not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus rs = readStatus(contextWrapper);
		return rs == PlaylistStatus.LOADING || rs == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus rs = readStatus(contextWrapper);
		return rs == PlaylistStatus.SAVING || rs == PlaylistStatus.EXPANDING;
	}
}
