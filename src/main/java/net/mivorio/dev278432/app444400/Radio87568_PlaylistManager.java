/*
 * An IntentService that loads a cached playlist, builds an expanded playlist from string-array
 * resources, and saves a playlist, all on its worker thread. Each outcome is reported by a local
 * broadcast. Every status change is also written to private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. The static lastPlaylist links the
 * steps: load and expand replace it, and expand and save read it, so expand and save need an
 * earlier load or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or expander; the worker checks those flags after each
 * step.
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

public class Radio87568_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled by onHandleIntent and onStartCommand; the broadcast actions below
	 * carry results.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_ACTION = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Static, so it is shared across service instances in the process and outlives each one.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile is
	 * needed for the write to be seen there; it is never reset, so it stays set for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value setStatus stored; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio87568_PlaylistManager()
	{
		super("Radio87568_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist.
	 * 
	 * @param context
	 *            the Application context.
	 * @param filename
	 *            the name of the cached playlist file.
	 * @return an intent to load the specified playlist
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// An explicit intent aimed at this service; a max age of 0 turns off the staleness check
		// in loadPlaylist.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio87568_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Matches the part of the ACTION_* constants before "action." or "broadcast.".
	 */
	public static String getPackagePrefix()
	{
		return "net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.";
	}

	/**
	 * Loads a playlist from a cache file. The playlist must not be too old.
	 * 
	 * @param filename
	 *            the name of the file containing the playlist
	 * @param maxAgeMillisecs
	 *            the maximum age of the cached playlist, or 0 for no limit
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Stays null when the file is stale, missing or unreadable, or when the loader failed or
		// was cancelled; the status set here tells these cases apart, except that failure or
		// cancellation leaves the caller's LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is read before loading, so time spent reading the file does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With maxAgeMillisecs 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is above the limit, so the status becomes STALE; a
					// negative age (a timestamp ahead of the clock) is treated as stale too.
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// lastPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the playlist loading status from the shared preferences.
	 * 
	 * @param contextWrapper
	 *            the context wrapper to use for reading the shared preferences
	 * @return the playlist loading status
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has ever been stored; valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS))
		{
			final String statusName = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Sends an error broadcast
	 * 
	 * @param filename
	 *            the name of the playlist file
	 * 
	 * @param playlistId
	 *            the unique id of the playlist
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// The broadcast carries the current status field, so each caller sets the status first.
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to use.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Lets other components supply the playlist that a later expand or save works on.
		lastPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// An empty or null filename, or no playlist, gives ERROR_SAVING and an error broadcast
		// without touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with the saving one lets a cancel request reach it; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * isLoading and isSaving both count EXPANDING, since an expansion reads resources and may end
	 * with a save.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An unfinished load is cancelled on destroy, but a save in progress is left to complete.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Playlist playlist = null;
		// The 24-hour default applies only when a load intent lacks the extra; createLoadIntent
		// always sets it to 0.
		long maxAgeMillisecs = 1000l * 60 * 60 * 24;
		// The label lets the not-loaded branch leave the whole handler early.
		auto: if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns. A cancelled loader also
					// makes loadPlaylist return null, so it is reported as CANCELLED_LOADING
					// rather than as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader failed without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							break auto;
						}
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before the broadcast, so receivers can call
							// getCurrentPlaylist at once.
							Radio87568_PlaylistManager.lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the expansion on one playlist even if setCurrentPlaylist
				// changes the field meanwhile.
				final Playlist playlistValue = lastPlaylist; // grab a copy...
				if (playlistValue == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlist = null;
					final String playlistId = playlistValue.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for one that does not, including the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving is attempted and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistValue.id);
						// A cancel that came before expansion ends the request before any builder
						// is made.
						return;
					}
					else if (playlistValue != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(playlistValue.id, playlistValue.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] providers = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy most of the attributes across, and the folder so that asset
								// tracks still play from it
								expander.description = playlistValue.description;
								expander.artwork = playlistValue.artwork;
								expander.author = playlistValue.author;
								expander.link = playlistValue.link;
								expander.folder = playlistValue.folder;
								// The result keeps the source playlist's id and name. Its tracks
								// come from the four parallel arrays.
								playlist = expander.addTracks(files, titles, providers, trackTypes).build();
							}
						}
					}
					// Checked after build, to catch a cancel that arrived while the tracks were
					// being added.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before lastPlaylist is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio87568_PlaylistManager.lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								// Runs on the same worker thread after the expanded broadcast, so
								// the status moves from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when lastPlaylist is null or the
				// filename is empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlistValue = lastPlaylist; // grab a copy...
				savePlaylist(playlistValue, filename);
			}
			else if (ACTION_CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still running on the worker. The cancel intent is
		// still passed to super and queued, but onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// Setting the loader state directly cancels a load or a save, unlike onDestroy,
				// which spares saves.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
