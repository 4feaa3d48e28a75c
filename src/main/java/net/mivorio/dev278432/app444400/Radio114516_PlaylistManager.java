/*
 * Loads, saves and expands a playlist on an IntentService worker thread, and records each step's
 * PlaylistStatus in private SharedPreferences so that other components can check progress through
 * the static status readers. onHandleIntent dispatches on the intent action: LOAD runs
 * loadPlaylist, SAVE runs savePlaylist, and EXPAND builds a larger playlist from resource string
 * arrays and may then save it. Results go out as local broadcasts. A successful load or expansion
 * replaces the static current playlist and notifies AudioService. A CANCEL intent is handled in
 * onStartCommand before it is queued, and flags the active loader or builder so that the worker's
 * later checks report a cancelled status.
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

// Referenced classes of package net.mivorio.dev278432.app444400:
//            Playlist, PlaylistStatus, AudioService

public class Radio114516_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts read it, so
	 * they carry the status of the step that ended.
	 */
	private volatile PlaylistStatus status;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance; SAVE and EXPAND work on whatever an earlier
	 * LOAD, EXPAND or setCurrentPlaylist stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status has been written yet;
	 * valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper
				.getSharedPreferences("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Sets the max age to 0, and loadPlaylist skips the age check when maxAge is not positive, so
	 * a load started here accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.LOAD", null, context,
				Radio114516_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The shared prefix of every action and broadcast name used below, for receivers that build
	 * filters.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio114516_PlaylistManager() {
		super("Radio114516_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Updates the field first, so broadcasts sent next on this thread see the new value, then
	 * commits synchronously so that readStatus in other components sees the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedpreferences = getSharedPreferences(
				"net.mivorio.dev278432.app444400.Radio114516.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier intent is still being handled; the CANCEL intent is still passed to super and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && "net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a write in progress is
		// left alone; a pending or running builder is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			// A missing or empty name ends the load with ERROR_LOADING and an error broadcast
			// without a playlist id.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after loading returns, so a cancel during the load
				// reports CANCELLED_LOADING even if a playlist was read; the expander field still
				// holds the builder from any earlier EXPAND in this instance, so its cancelled
				// state counts here too.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status extra tells receivers why the load produced nothing: STALE,
					// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed without
					// throwing.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent
					.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
			// Writes the static current playlist; savePlaylist reports ERROR_SAVING if none is
			// set.
			savePlaylist(currentPlaylist, fileName);
		} else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// cancelling is handled in onStartCommand
		} else
		if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a concurrent setCurrentPlaylist cannot swap the source partway
			// through the expansion.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			Playlist expanded = null;
			int filesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent
					.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent
					.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null file name also passes this test, so the save flag is still read; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent
						.getBooleanExtra(
								"net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else
			if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so that onStartCommand and onDestroy can cancel it while
					// addTracks runs.
					expander = new Playlist.PlaylistBuilder(source.id, source.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = expander;
						builder.description = source.description;
						builder.folder = source.folder;
						builder.category = source.category;
						builder.artwork = source.artwork;
						expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled builder wins over a built result: the expansion is reported as
			// CANCELLED_EXPANDING and the current playlist is left unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This receives the expanded playlist.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Later SAVE and EXPAND intents act on the expanded playlist from here on.
					currentPlaylist = expanded;
					expandedIntent.putExtra(
							"net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID",
							expanded.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// The status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expanded, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Kept in the field so that a CANCEL arriving on the main thread can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before the load. For example, a timestamp 90,000,000 ms before
				// now with maxAge 86,400,000 gives an age over the limit, so the result is STALE;
				// a timestamp in the future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAge > 0L) {
						long age = now - loader.timestamp;
						if (age < 0L || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The playlist is read only after its age is accepted, and AudioService is
					// told before onHandleIntent sends the loaded broadcast.
					Playlist playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException filenotfoundexception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	/**
	 * Reports its outcome only through the status and broadcasts, never a return value.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		boolean saved = false;
		// This replaces any loader left by an earlier load, so from here on only this save loader
		// can be reached for cancellation.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
			saved = true;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// saved becomes true only after the saved broadcast, so any IOException from save leads to
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Always carries the current status; the file name and playlist id are added only when they
	 * are non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
