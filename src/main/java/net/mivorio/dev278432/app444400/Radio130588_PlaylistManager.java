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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * acted on in onStartCommand() so it can reach a task that is already running.
 */
public class Radio130588_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix() hands it out
	 * so receivers can match them.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.";

	// Actions supported by the Playlist manager
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Parameters used to configure the Playlist Manager service
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

	// Broadcasts sent by the Playlist Manager
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Status is kept in shared preferences so getStatus() still answers after the service has
	 * stopped.
	 */
	private static final String PREFS_FILE = "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	// The last known status of this service, which can be saved and retrieved later, even after the service has stopped.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance; only the loaded and expanded
	 * broadcasts and setCurrentPlaylist() replace it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Set to true when any calls to onStartCommand() receive a service start request that cancels the current task
	private volatile boolean cancelled;

	/**
	 * Default constructor. Most of the initialization work is done in {@link #onCreate()},
	 * so this constructor should do nothing.
	 */
	public Radio130588_PlaylistManager()
	{
		super("Radio130588_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist(), so the stored file is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio130588_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    @Override
    public void onCreate()
	{
        super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel a running load, unless we're in the middle of saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Skipped while SAVING because savePlaylist() reuses the playlistLoader field for
			// writing, and cancelling it would hit the save.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel a running expansion
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set before validation so isLoadingOrExpanding() reports the request even when it
				// fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as
				// long from the 24L.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

				// Reject invalid file name
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the file from storage
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If the status has been changed to CANCELLED, cancel loading
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null)
				{
					// The status sent here is the one loadPlaylist() left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported a failure.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());     // The current status before broadcasting
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				// Playlist found, so broadcast the outcome
				broadcastLoadedStatus(filename, playlist);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local because the static field can be replaced through
				// setCurrentPlaylist() while this runs.
				final Playlist playlist = currentPlaylist;

				// Check if we have a valid playlist to expand
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Extract the resource ids from the intent
				final String playlistId = playlist.id;
				// All four ids must be supplied; the default 0 names no resource, and
				// getStringArray() throws NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist() then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If the status has been changed to CANCELLED, cancel the expansion
				Playlist newPlaylist = null;

				// cancelled is only ever set, never cleared, so it holds for every later intent
				// this instance handles.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// Get the resources and create the playlist builder
					Resources resources = getResources();

					if (resources != null)
					{
						// Kept in a field so onStartCommand() and onDestroy() can cancel it while
						// addTracks() is running.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (playlistExpander != null)
						{
							// Expand the current playlist
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The builder constructor takes only id and name, so the remaining
							// metadata and the folder (which the asset tracks play from) are
							// copied across by hand.
							playlistExpander.author = playlist.author;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							playlistExpander.folder = playlist.folder;

							newPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Check for cancellation
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// A cancellation through the builder wins, even if build() returned a
					// playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Check for success
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(newPlaylist);
					// This replaces currentPlaylist with the expanded one, and it is broadcast
					// before the save, so receivers hear EXPANDED before the save outcome.
					broadcastExpandedStatus(newPlaylist);

					// Save the expanded playlist to storage, if EXTRA_SAVE_AFTER_EXPANDING is set
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancellation is handled in onStartCommand()
			}
        }
    }

	/**
	 * Runs on the main thread for each start request before it is queued, so CANCEL can flag the
	 * task the worker is busy with.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Look to see if this is a request to cancel the current activity
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stop this service when the CANCEL request is made
				stopSelf();
			}
		}

		// CANCEL is still queued here; when its turn comes, onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException,
	 * and sets the matching status; on success the status is FRESH.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading so the time spent reading is not counted against the age.
				final long startMillisecs = System.currentTimeMillis();

				// Load the file
				playlistLoader.load(this, filename);

				// Do nothing if cancelled or failed while loading
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;

				// Reject invalid updated times (probably caused by a clock change) or expired playlists.
				final long timeSinceLastUpdate = startMillisecs - playlistLoader.timestamp;

				// A max age of 0 or less skips this check. A timestamp in the future also counts
				// as stale. Example: max 86,400,000 ms with an update 25 h ago gives 90,000,000
				// ms, so STALE.
				if (maxAgeMillisecs > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Build and return the playlist
				Playlist playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename leaves okay false and ends in ERROR_SAVING.
		boolean okay = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, filename);
				okay = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				okay = false;
			}
		}

		// Broadcast the outcome
		if (okay)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoadedStatus(String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist() see this playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastExpandedStatus(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name.
		broadcast.putExtra(EXTRA_STATUS, status.name());         // The current status before broadcasting

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Save the status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// commit() writes synchronously, so a getStatus() call that follows reads the new
				// value.
				editor.putString(PREF_KEY_STATUS, status.name()).commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN if nothing was stored; valueOf() throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve the status from shared preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Return true if in the middle of expanding a playlist
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		// Return true if in the middle of loading/expanding the playlist
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		// Return true if in the middle of saving or expanding the playlist
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
