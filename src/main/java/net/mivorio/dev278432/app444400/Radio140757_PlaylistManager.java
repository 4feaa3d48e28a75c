/*
 * An IntentService that loads, expands and saves a playlist in the background, one queued intent
 * at a time on its worker thread, and reports each outcome through local broadcasts. Each step
 * records its progress with setStatus, which keeps it in a field and also writes it to private
 * shared preferences so the static readStatus helpers can query it without a service instance. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * A CANCEL request is caught in onStartCommand on the main thread, which sets volatile flags that
 * the worker thread checks after loading or expanding.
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

public class Radio140757_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
	 * this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with any class in
	 * the process that calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the prefix that the action and broadcast strings used below begin with.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.";
	}

	public Radio140757_PlaylistManager() {
		super("Radio140757_PlaylistManager");
	}


	/**
	 * Builds an intent that loads the playlist from the given file without any age limit.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.LOAD", null, context, Radio140757_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		// Zero makes loadFromFile skip its age check; an intent without this extra gets the
		// one-day default in onHandleIntent instead.
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;

	}


	/**
	 * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed, leaving the reason in status. The time is taken before load runs, so a slow load
	 * does not add to the measured age. Example: with a limit of 86400000 and a timestamp two days
	 * old, age is 172800000, which is over the limit, so the status becomes STALE. A negative age,
	 * meaning a timestamp later than now, also counts as stale.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check age
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						result = loader.readPlaylist(this);

						// Update status while we're here
						setStatus(PlaylistStatus.FRESH);

						// The audio service receives the playlist before onHandleIntent stores it
						// as current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored. setStatus stores status.name(), so
	 * valueOf maps the stored text back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * Sends an ERROR broadcast carrying the current status, and carries the filename and playlist
	 * id only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED, and PLAYLIST_SAVED is broadcast only after save returns
	 * without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes the preferences synchronously, so a receiver that calls readStatus after one
	 * of the broadcasts sent after setStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist status so it can be read by other components
		SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status instead of the field, so other components can call them
	 * statically with any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus thisStatus = readStatus(context);
		return (thisStatus == PlaylistStatus.LOADING) || (thisStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus thisStatus = readStatus(context);
		return (thisStatus == PlaylistStatus.SAVING) || (thisStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast sent from onHandleIntent relies on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is still pending or running is cancelled unless a save is in progress, so a
	 * save that is underway is not cut off. A running builder is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Loader and builder should no longer be needed
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel(); // Cancel
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued request on the worker thread. LOAD reads a file, EXPAND adds tracks from
	 * string array resources to the current playlist, and SAVE writes the current playlist. Each
	 * request ends in exactly one broadcast, except EXPAND with saving, which also sends the save
	 * result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
				// Without the extra, the age limit defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;

					playlist = loadFromFile(filename, maxAgeMilliseconds);
					// A cancellation wins over any result, so even a playlist that loaded in full
					// is discarded once a cancel has arrived.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist get this playlist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							// Notify
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The STATUS extra tells receivers why loading failed, such as STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reports
						// failure without throwing.
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);

						// Notify
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding builds a new playlist with the id, name, metadata and folder of the
				// current one, plus the tracks described by four parallel string array resources
				// whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);

				// Needs the loaded playlist and optionally a filename
				String title = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					title = playlist.id;
					Playlist expandedPlaylist = null;

					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
					// A missing filename is not the empty string, so saving can still be
					// requested; savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy metadata and the folder (which the asset tracks play from)
								// from the loaded playlist
								builder.author = playlist.author;
								builder.link = playlist.link;
								builder.description = playlist.description;
								builder.folder = playlist.folder;

								// Expand with the string arrays from the resources
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the builder runs takes effect here, after
					// building, and drops the expanded playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, title);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							localIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							// Notify
							broadcastManager.sendBroadcast(localIntent);
						}

						// The save runs only after the expanded playlist is current and the
						// PLAYLIST_EXPANDED broadcast has gone out.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, title);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist the last LOAD or EXPAND left in the static field; with
				// none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Needs the loaded playlist and a filename
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expand
	 * that is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag covers requests still queued, and the loader and builder states cover
				// work already running.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel
				}
				if (builder != null) {
					builder.cancel(); // Cancel
				}
				// Shut down
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
