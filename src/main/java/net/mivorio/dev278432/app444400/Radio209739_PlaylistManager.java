/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist lives in a static field shared by every instance and the static helpers,
 * and progress is persisted as a status name in private shared preferences so other components can
 * query it without holding a reference to the service. Load reads a file through PlaylistLoader
 * and rejects stale copies; expand builds a new playlist from the current one plus string-array
 * resources and can save it afterwards. Cancel intents are caught in onStartCommand and set flags
 * that the worker checks after each step, and outcomes go out as local broadcasts carrying status,
 * filename or playlist id.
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

/**
 * An {@link IntentService} subclass for loading or expanding or saving a Playlist file in a background thread. Use the
 * {@link #createLoadIntent} method to create an intent for this service.
 */
public class Radio209739_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREF_STATUS_KEY = "net.mivorio.dev278432.app444400.Radio209739.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is read and replaced both by the worker
	 * thread and through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist _playlist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by the worker and read by onStartCommand and onDestroy on the main thread, which use
	 * these references to cancel whatever is running.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistBuilder _expander;
	private volatile boolean _cancelled;

	private LocalBroadcastManager _broadcaster;

	public Radio209739_PlaylistManager() {
		super("Radio209739_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra would get a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio209739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name starts with this prefix, so receivers can use it to
	 * recognise this service's broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or an exception, leaving the reason
	 * in the status; on loader cancellation or failure the status is not changed here and stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		_loader = new Playlist.PlaylistLoader();
		if (_loader == null) {
			return playlist;
		}

		try {
			// Taken before the load starts, so the age is measured from the moment the request
			// began.
			final long now = System.currentTimeMillis();
			_loader.load(this, filename);
			if (_loader.isCancelled() || _loader.hasFailed()) {
				return playlist;
			}

			final long age = now - _loader.timestamp;

			// Stale when the file's timestamp is in the future or older than the limit. For
			// example, with a limit of 86400000 and a file 25 hours old, the age is 90000000,
			// which is over the limit.
			if ((maxAgeMillisecs > 0)
				&& ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// The status becomes FRESH and AudioService is told about the playlist before
			// onHandleIntent stores it and broadcasts.
			playlist = _loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reports whatever status is current, so every caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent local = new Intent();
		local.setAction(BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null)
			local.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		_broadcaster.sendBroadcast(local);
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; valueOf would throw on a name that is not a
	 * constant, but setStatus only ever writes constant names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_STATUS_KEY, Context.MODE_PRIVATE);
		if ((prefs != null)
			&& (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		_playlist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return _playlist;
	}

	/**
	 * A null or empty filename or a missing playlist fails at once with ERROR_SAVING and an error
	 * broadcast, without touching the loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		_loader = new Playlist.PlaylistLoader(playlist);

		if (_loader == null) {
			return;
		}

		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// successfully saved playlist
			Intent local = new Intent();
			local.setAction(BROADCAST_PLAYLIST_SAVED);
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.putExtra(EXTRA_FILENAME, filename);
			_broadcaster.sendBroadcast(local);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		} 

		// Only reached when save threw an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Updates the in-memory status and the persisted copy together; commit writes synchronously,
	 * so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		_status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_STATUS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		_broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel any active load, unless a save is in progress
		if ((_status != PlaylistStatus.SAVING)
			&& (_loader != null)
			&& (_loader.isPending() || _loader.isRunning())) {
			_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((_expander != null) && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is validated, so an empty name briefly shows
			// LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day in milliseconds when the extra is absent; createLoadIntent always supplies
			// 0, which disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked only after loadPlaylist returns, so a cancelled load still runs but its
			// result is dropped; _cancelled is never cleared here, so it stays set for this
			// instance.
			if (_cancelled || (_loader != null) && (_loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// _expander keeps the builder from an earlier expand, so a cancelled expand also turns
			// this load into CANCELLED_LOADING.
			if (((_expander != null) && (_expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// loaded playlist successfully
				if (playlist != null) {
					Intent local = new Intent();
					local.setAction(BROADCAST_PLAYLIST_LOADED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist already gets the new playlist.
					_playlist = playlist;
					local.putExtra(EXTRA_FILENAME, filename);
					local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					_broadcaster.sendBroadcast(local);
				}

			}
			else {
				// we have an error
				Intent local = new Intent();
				local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				local.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed or
				// was cancelled without an exception.
				local.putExtra(EXTRA_STATUS, _status.name()); // set in loadPlaylist()
				local.putExtra(EXTRA_FILENAME, filename);
				_broadcaster.sendBroadcast(local);

			}

		}
		else if (ACTION_EXPAND.equals(action)) {
			// expand the current playlist
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not change
			// the input midway.
			final Playlist input = _playlist;
			Playlist output = null;

			if (input != null) {
				final String playlistId = input.id;
				// Each of the four ids defaults to 0 when absent, so the intent must supply all of
				// them for getStringArray to find real arrays.
				final int fileListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING after the expanded broadcast.
				final boolean saveAfterExpanding = ((!"".equals(filename))
					&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				if (_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				}
				else if (input != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder takes the input's id and name, and the metadata fields below
						// are copied across before the tracks are added.
						_expander = new Playlist.PlaylistBuilder(input.id, input.name);
						if (_expander != null) {
							final String[] files = resources.getStringArray(fileListResourceId);
							final String[] titles = resources.getStringArray(titleListResourceId);
							final String[] descriptions = resources.getStringArray(descriptionListResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypeListResourceId);
							_expander.description = input.description;
							_expander.artwork = input.artwork;
							_expander.author = input.author;
							_expander.category = input.category;
							_expander.folder = input.folder;
							// The four arrays are handed over together so the builder can pair
							// each file with its title, description and track type.
							output = _expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel arriving during build is only noticed here, after the work is finished,
				// and the output is discarded.
				if ((_expander != null) && (_expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (output != null) {
					// we have an expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(output);

					if (output != null) {
						// expanded playlist successfully
						Intent local = new Intent();
						local.setAction(BROADCAST_PLAYLIST_EXPANDED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						_playlist = output;
						local.putExtra(EXTRA_PLAYLIST_ID, output.id);
						_broadcaster.sendBroadcast(local);
					}

					if (saveAfterExpanding) {
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED does not persist in that case.
						savePlaylist(output, filename);
					}


				}
				else {
					// we have an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// we have an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// There was no current playlist, so the error carries neither filename nor id.
				broadcastError(null, null);
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			// save the current playlist to the passed in file
			setStatus(PlaylistStatus.SAVING);
			final Playlist input = _playlist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(input, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent joins the worker queue, so a cancel reaches
		// the job in progress instead of waiting behind it; the cancel intent still gets queued
		// and onHandleIntent ignores it.
		if ((intent != null)
			&& (ACTION_CANCEL.equals(intent.getAction()))) {
			_cancelled = true;
			if (_loader != null) {
				_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}

			// Stopping the service leads to onDestroy, which repeats the cancellation for any
			// loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
