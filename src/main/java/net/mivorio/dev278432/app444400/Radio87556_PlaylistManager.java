/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, recording
 * progress as a PlaylistStatus both in a volatile field and in private shared preferences, and
 * reporting each outcome as a local broadcast. A load reads a file through PlaylistLoader, checks
 * its age and publishes the result as the static current playlist. An expand builds a new playlist
 * from that current one plus four string-array resources, and can then save it. A save writes the
 * current playlist to a file. A cancel intent is handled in onStartCommand on the main thread,
 * setting flags and loader or builder state that the worker checks between steps; the static
 * helpers let other components read the persisted status.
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

public class Radio87556_PlaylistManager extends IntentService {

	/**
	 * Returns a constant, so it can run inside the static field initializers below that build
	 * every action and broadcast name.
	 */
	public static final String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 86,400,000 ms; used as the age limit when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
	private static final String PREF_FILE_NAME = "net.mivorio.dev278432.app444400.Radio87556.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance and is what getCurrentPlaylist and the
	 * expand and save actions read.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each of these fields is read across those threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a CANCEL intent and checked by the worker between steps; the shown code only ever
	 * sets it to true.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Radio87556_PlaylistManager() {
		super("Radio87556_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which requires maxAge > 0, so a
	 * file of any age is accepted.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87556_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, cancelled, failed or throws, leaving the reason in
	 * status for onHandleIntent to broadcast; on success it sets FRESH and tells AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before load() so that slow loading does not add to the
				// measured file age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
					// Example: now = 1,000,000 and timestamp = 900,000 gives an age of 100,000 ms.
					final long fileAge = (now - fileLoader.timestamp);
					// A negative age, meaning a timestamp later than now, also counts as stale;
					// with the default DAY_MILLIS a 25-hour-old file is rejected here.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so callers outside the service see the last
	 * status. The stored string is always written by setStatus as an enum name(), so valueOf can
	 * parse it back.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; null file
	 * names or ids are simply left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and falls through to
	 * ERROR_SAVING. The success path returns early, so the lines after the if run only on failure.
	 */
	private void savePlaylist(final Playlist playlistToBeSaved, final String fileName) {
		if (playlistToBeSaved != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if a playlist is being expanded.
	 */
	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being loaded or expanded.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being saved or expanded.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcaster is set before any broadcast
		// is sent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			// The loader is cancelled by setting its state directly, while the builder below is
			// cancelled through its cancel() method.
			if (fileLoader.isPending() || fileLoader.isRunning())
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) // Task not finished yet
				expander.cancel(); // Signal the task to cancel.
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on one worker thread, in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Stop here if loading or expanding has been cancelled.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked before the null test so a cancelled load is reported as
						// CANCELLED_LOADING even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver that calls getCurrentPlaylist gets
							// the new playlist.
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcast);
						}

						return;
					}

					// Reached for a stale file, a missing file, an I/O error or a loader failure;
					// EXTRA_STATUS tells receivers which of these happened.
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once into a local, so a later setCurrentPlaylist cannot swap the template
				// partway through the expansion.
				final Playlist templatePlaylist = currentPlaylist; // Old playlist
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String templatePlaylistId = templatePlaylist.id;
				// Each id defaults to 0 when absent; Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers must supply all
				// four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
				// A null saveTo passes this test; if the flag is set, savePlaylist then rejects
				// the null name and reports ERROR_SAVING.
				final boolean save = !"".equals(saveTo)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Checked before reading resources so a cancel sent ahead of this intent skips the
				// build entirely.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							// The folder is kept so asset tracks still play from it.
							builder.folder = templatePlaylist.folder;
							builder.author = templatePlaylist.author;
							builder.description = templatePlaylist.description;
							builder.artwork = templatePlaylist.artwork;
							playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A second check catches a cancel that arrived through the builder while tracks
				// were being added.
				if (expander != null && expander.isCancelled()) { // Cancelled by user?
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The service hears of the expansion only after the new playlist has been built. A
					// failed expansion keeps the old playlist current.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) { // playlist expanded successfully?
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the persisted status then moves on to
					// SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, saveTo);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return;
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid and ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy; the intent is still passed on and later reaches
		// the empty CANCEL branch.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel(); // Signal the task to cancel
				}
				// onDestroy then also cancels any loader or builder that is pending or running,
				// unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
