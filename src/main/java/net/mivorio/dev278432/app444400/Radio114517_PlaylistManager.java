/*
 * Runs playlist jobs, one at a time, on the worker thread of an IntentService: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each outcome goes out as a local broadcast. Each status change is also written to a
 * private preferences file, which the static isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding helpers read. The static currentPlaylist links the jobs: a successful load
 * or expand replaces it, and EXPAND and SAVE work on whatever it holds. A CANCEL request is acted
 * on in onStartCommand, so it reaches a job that is already running.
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

public class Radio114517_PlaylistManager extends IntentService {
	
	/**
	 * Package-visible prefix for every action and broadcast name; getActionPrefix returns it to
	 * other callers.
	 */
	static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio114517.PlaylistManager.";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Nothing here
	 * clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread uses it. savePlaylist also replaces it, so it can hold a saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Last status set by setStatus; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it lives past this service instance and is shared by every instance in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String PLAYLIST_PREFERENCES_FILE = "net.mivorio.dev278432.app444400.Radio114517.PlaylistManager";
	private static final String STATUS = "STATUS";

	
	public Radio114517_PlaylistManager() {
		super("Radio114517_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so this intent never yields
	 * STALE.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio114517_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The save path keeps its loader in playlistLoader, so this check stops a save in progress
		// from being marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}
	
	/*
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread and
	 * broadcasts the outcome of each step locally.
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long refreshMinMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			
			// A missing or empty name is reported as ERROR_LOADING before any file access.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, refreshMinMilliSecs);
			
			// playlistExpander may still hold the builder from an earlier EXPAND, so a cancelled
			// earlier expansion also sends this load down the cancelled path.
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					
					// Send loaded playlist ID
					if (playlist != null) {
					    Intent loadedIntent = new Intent();
					    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Only a successful load replaces the shared playlist, which later EXPAND
					    // and SAVE requests use.
					    currentPlaylist = playlist;
					    loadedIntent.putExtra(EXTRA_FILENAME, filename);
					    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
						
					}
					
				}
				else {
					// Send loading failed notification
					Intent failedIntent = new Intent();
					failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
					// the loader reports hasFailed without throwing.
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(failedIntent);
				}
				
				return;
			}
			
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
				
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the given playlist
			Playlist playlistToExpand = Radio114517_PlaylistManager.currentPlaylist;
			// Without a loaded playlist, the error broadcast carries neither a filename nor an id.
			if (playlistToExpand != null) {
				String id = playlistToExpand.id;
				// All four extras must name string-array resources. The default 0 names none, and
				// getStringArray then throws Resources.NotFoundException.
				int[] audioFilesRes = new int[] {intent.getIntExtra(EXTRA_FILES_RES_ID, 0)};
				int[] audioTitlesRes = new int[] {intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)};
				int[] audioDescriptionsRes = new int[] {intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)};
				int[] audioTypesRes = new int[] {intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)};
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {

					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel it while the
						// tracks are added.
						playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.name);
						if (playlistExpander != null) {
							String[] audioFilesList = resources.getStringArray(audioFilesRes[0]);
							String[] audioTitlesList = resources.getStringArray(audioTitlesRes[0]);
							String[] audioDescriptionsList = resources.getStringArray(audioDescriptionsRes[0]);
							String[] audioTypesList = resources.getStringArray(audioTypesRes[0]);

							// Carries the source metadata over to the expanded playlist, and the
							// folder its asset tracks play from.
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.link = playlistToExpand.link;
							playlistExpander.artwork = playlistToExpand.artwork;
							playlistExpander.folder = playlistToExpand.folder;
							
							expandedPlaylist = playlistExpander
								.addTracks(audioFilesList, audioTitlesList, audioDescriptionsList, audioTypesList)
								.build();
						}
					}
				}
				
				// A cancellation seen after build outranks any result the build returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// Passes the expanded playlist, which currentPlaylist also becomes below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Send expanded playlist ID
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // A SAVE that follows therefore writes the expanded playlist, not the one
					    // that was loaded.
					    currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// Save the expanded playlist if requested
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Write the given playlist to a file
			final Playlist playlist = Radio114517_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null playlist or an empty filename ends as ERROR_SAVING inside savePlaylist.
			savePlaylist(playlist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * Returns null if the playlist could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(final String filename, long defaultMaxAgeMillisecs) {
		// Sets FRESH or STALE on a completed load, or NOT_FOUND or ERROR_LOADING on an exception.
		// A cancelled or failed loader leaves the status at LOADING.
		Playlist result = null;
		// Load the playlist
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus statusIfFails = null;
			try {
				// Taken before load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistTimestamp = playlistLoader.timestamp;
					long age = now - playlistTimestamp;
					// && binds tighter than ||, so a limit of 0 or less accepts any age. Otherwise
					// age must lie in 0..limit. With a limit of 86,400,000 and a timestamp
					// 90,000,000 ms old, the result is STALE and null, and a timestamp in the
					// future is also STALE.
					if (defaultMaxAgeMillisecs <= 0 || age >= 0 && age <= defaultMaxAgeMillisecs) {
						result = playlistLoader.readPlaylist(Radio114517_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of IOException.
				statusIfFails = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusIfFails = PlaylistStatus.ERROR_LOADING;
			}
			// Exceptions always leave result null, so the recorded failure replaces LOADING.
			if (result == null && statusIfFails != null)
				setStatus(statusIfFails);
		}
		return result;
	}

	/**
	 * Reads the preferences file, not the field, so any component can query it with its own
	 * context. It returns UNKNOWN until the first setStatus. setStatus writes only enum names,
	 * which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a cancellation from a failure by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Lets other code choose the playlist that EXPAND and SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	    Radio114517_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can still reach it, and so onDestroy's SAVING
			// check applies to it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				// Save the playlist
				playlistLoader.save(Radio114517_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send saved filename
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here skips the error report below. That report is reached only on
				// invalid input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Record that status in a preference for any blocking UI to read as required
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a reader sees the new status as soon as this
				// returns. This costs a disk write for each status change on the worker thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		// Most recently loaded or expanded playlist
		return currentPlaylist;
	}

	/**
	 * The value lives in the preferences file, so it is whatever setStatus last wrote, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a job already
		// running on the worker thread. super still queues the intent, and onHandleIntent then
		// ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
