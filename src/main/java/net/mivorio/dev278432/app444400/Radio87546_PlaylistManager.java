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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is
 * written to shared preferences on every change so that other components can read it through
 * readStatus().
 */
public class Radio87546_PlaylistManager extends IntentService {

	static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes loader and expander, while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, here in onStartCommand(), so every later job run by the same instance
	 * also sees the cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		return "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.";
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Radio87546_PlaylistManager() {
		super("Radio87546_PlaylistManager");
	}

	/* package */ static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the staleness check, so this intent loads the file however old
		// it is. Without the extra, the default is 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand() runs on the main thread before the intent is queued. Handling
			// CANCEL here lets it reach a job already inside onHandleIntent() instead of waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate( )
	{
		super.onCreate( );
        broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy( )
	{
		// The loader is not cancelled while SAVING, so a save in progress is not interrupted when
		// the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending( ) || loader.isRunning( ))))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning( )))
		{
			expander.cancel( );
		}
		super.onDestroy( );
	}

	/**
	 * Save the playlist to the file system.
	 * 
	 * @param playlist 
	 *        The playlist to save.
	 * @param playlistFileName
	 *        The file into which to save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		
		// If either parameter was not set, broadcast an error
		if ((null == playlist) || (null == playlistFileName) || "".equals(playlistFileName)) {
			// An empty file name is rejected the same way as null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		
		// Modify the status
		setStatus(PlaylistStatus.SAVING);
		
		// Write the playlist to the file.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			// The save reuses the loader field, which onDestroy() checks. The SAVING status set
			// just above keeps onDestroy() from cancelling this write.
			loader.save(this, playlistFileName);
			// The status is updated before the broadcast so that a receiver calling readStatus()
			// sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that the playlist has been saved
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SAVED);
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastManager.sendBroadcast(broadcast);

		}
		catch (IOException e)
		{
			e.printStackTrace( );
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Set the status of the playlist manager service.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is assigned first, so broadcasts use the new status even when preferences are
		// unavailable.
		status = newStatus;
		
		// Persist the status so that it can be read through readStatus().
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings == null) return;
	    SharedPreferences.Editor prefsUpdater = settings.edit();
	    if (prefsUpdater == null) return;
	    prefsUpdater.putString(PREFS_STATUS, status.name());
	    // commit() writes synchronously, so readStatus() sees the new value once setStatus()
	    // returns. Blocking is acceptable on the worker thread.
	    prefsUpdater.commit();
	}

	/**
	 * Get the loaded playlist.
	 * 
	 * @return the playlist, if it is currently loaded; <code>null</code>, 
	 * otherwise.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Read the status of the playlist manager from preferences.
	 * 
	 * @param container The object through which we can access saved preferences
	 * (e.g., an Activity or an Application).
	 * 
	 * @return the status saved in the preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper container) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = container.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREFS_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant. Renaming a constant therefore breaks reading a value saved
			// under the old name.
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Indicate whether the playlist manager is expanding a playlist.
	 * 
	 * @param container The object through which we can access getSharedPreferences().
	 * 
	 * @return <code>true</code>, if the playlist manager expanding a playlist; 
	 *         <code>false</code>, otherwise.
	 */
	static boolean isExpanding(final ContextWrapper container) {
		final PlaylistStatus status = readStatus(container);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicate whether the playlist manager is loading a playlist.
	 * 
	 * @param container The object through which we can access getSharedPreferences().
	 * 
	 * @return <code>true</code>, if the playlist manager is either loading a
	 * playlist or expanding one; <code>false</code>, otherwise.
	 */
	static boolean isLoading(final ContextWrapper container) {
		final PlaylistStatus status = readStatus(container);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicate whether the playlist manager is saving a playlist.
	 * 
	 * @param container The object through which we can access getSharedPreferences().
	 * 
	 * @return <code>true</code>, if the playlist manager is saving a playlist
	 * or if it is saving the results of expansion; <code>false</code>, otherwise.
	 */
	static boolean isSaving(final ContextWrapper container) {
		final PlaylistStatus status = readStatus(container);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Broadcast an error together with the current status.
	 * @param playlistFileName the file name to include, if not <code>null</code>
	 * @param playlistId the playlist id to include, if not <code>null</code>
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries the status the caller has just set (for example ERROR_SAVING or
        // CANCELLED_LOADING), so receivers can tell which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != playlistFileName) broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
	 

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing to do if there's no intent.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// Set the status to LOADING
			setStatus(PlaylistStatus.LOADING);

			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent() always sends 0. The 24-hour default applies only to intents built
			// without the extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// If the file name is blank, return an error.
			if ((playlistFileName == null) || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			
			// loadPlaylist() leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the
			// loader failed, it leaves the status at LOADING.
			Playlist newlyLoadedPlaylist = loadPlaylist(playlistFileName, maxAge);
			
			// If the playlist loading/expanding has been cancelled or if the 
			// internal loader or expander have been cancelled, don't save/broadcast the
			// results.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				// The cancel check comes before the success check, so a playlist loaded after a
				// cancel is not published here. loadPlaylist() has already passed it to
				// AudioService, though.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			else if (newlyLoadedPlaylist != null) {

				// If the playlist was successfully loaded, broadcast that fact
				if (null != newlyLoadedPlaylist) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_LOADED);
			        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			        // loadedPlaylist is replaced only on success; a failed load keeps the previous
			        // playlist.
			        loadedPlaylist = newlyLoadedPlaylist;
			        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
			        broadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			}
			
			// Broadcast that the playlist was not loaded.
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_NOT_LOADED);
	        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	        // This is whatever status loadPlaylist() left, for example STALE or NOT_FOUND.
	        broadcast.putExtra(EXTRA_STATUS, status.name());
	        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
	        broadcastManager.sendBroadcast(broadcast);
			
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			// Set the status to EXPANDING
			setStatus(PlaylistStatus.EXPANDING);
			
			// Work on the playlist that is loaded at this point.
			final Playlist playlistToExpand = loadedPlaylist;
			
			// If no playlist was loaded, broadcast an error.
			if (null == playlistToExpand) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured now so that the error broadcasts below can name the playlist.
			final String playlistId = playlistToExpand.id;
			
			// Read the parameters from the intent
			final boolean saveAfterExpanding;
			final String playlistFileName;
			final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			{	// To reduce variable scope
				// A missing extra leaves an id of 0, which is never a valid resource id, so
				// getStringArray() below throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			    // A null file name passes the empty-string test. With the flag set, the save is
			    // still attempted, and savePlaylist() then reports ERROR_SAVING.
			    saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			}
			
			Playlist expandedPlaylist = null;
			
			// If the expand has been cancelled, don't load a playlist.
			if (cancelled) {
				// Set the status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Send a broadcast
				broadcastError(null, playlistToExpand.id);
				return;
			}
			// If a playlist was already loaded, start building its expanded
			// entities based on the values in resources.
			else if (playlistToExpand != null) {
				// Get the working resources
				final Resources resources = getResources();
				if (resources != null) {
					
					final String[] files, titles, descriptions, trackTypes;
					
					// Initialize the builder with the id and name of the playlist to build.
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						
						// Read the files, titles, descriptions and track types from resources
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						
						// Copy the playlist's settings to the builder.
						expander.folder = playlistToExpand.folder;
						expander.category = playlistToExpand.category;
						expander.artwork = playlistToExpand.artwork;
						// The builder is held in a field so that CANCEL or onDestroy() can stop it
						// while addTracks() runs.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Even if an expanded playlist exists, don't save or broadcast the
			// playlist if expanding was subsequently cancelled.
			// Note:  this code is racy because it's possible that the loading and
			// expanding has been cancelled right at the end, after
			// expandedPlaylist has just been set.
			if ((expander != null) && expander.isCancelled()) {
				// Set the status
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Send a broadcast
				broadcastError(null, playlistId);
				return;
			}
			
			// If the playlist was not successfully expanded, set the status and
			// broadcast the error.
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// The playlist was expanded.
			setStatus(PlaylistStatus.EXPANDED);
			
			// Update the AudioService so it's using the playlist.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (null != expandedPlaylist) {
				// Broadcast that the playlist has been expanded
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_EXPANDED);
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				// The expanded playlist replaces the loaded one, so a later SAVE writes the
				// expanded version.
				loadedPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			
			if (saveAfterExpanding) {
				// The save runs inside the same job, so the status moves from EXPANDED to SAVING
				// to SAVED or ERROR_SAVING.
				savePlaylist(expandedPlaylist, playlistFileName);
			}
			
		}
		else if (ACTION_SAVE.equals(action)) {
			
			// Set the status to SAVING
			setStatus(PlaylistStatus.SAVING);
			
			// Get the file name and save the loaded playlist
	        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever loadedPlaylist holds when the job runs, which an earlier queued
			// LOAD or EXPAND may have replaced. If it is null, the result is ERROR_SAVING.
			savePlaylist(loadedPlaylist, playlistFileName);

		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	/**
	 * Returns the playlist only if the file opened and its age is within maxAge; otherwise returns
	 * null. A cancelled or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAge) {
		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);

				// If the loader was cancelled or failed, don't do anything else.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				// For example, with maxAge 86400000 and a timestamp 90000000 ms before now, the
				// age is 90000000 and the playlist is STALE. A timestamp in the future gives a
				// negative age, which is also STALE.
				final long age = now - loader.timestamp;
				
				// Enforce the max age. If the max age is 0 or less, the
				// playlist always loads.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					// The playlist was stale.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// The playlist is fresh
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the newly-loaded playlist to the audio service
				AudioService.onPlaylistLoaded(result);

				
			} catch (FileNotFoundException e) {
				// The playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Set the loaded playlist to the given playlist.
	 * 
	 * @param newlyLoadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist newlyLoadedPlaylist) {
		// Installs a playlist without a LOAD job, and the persisted status is not changed.
		loadedPlaylist = newlyLoadedPlaylist;
	}	
	
}
