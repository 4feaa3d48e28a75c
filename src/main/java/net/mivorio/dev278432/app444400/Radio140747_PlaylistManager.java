/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast. Every status change is also written to shared preferences, so other
 * components can read it through getStatus. LOAD reads a stored playlist with a PlaylistLoader,
 * rejects it if it is older than a maximum age, and publishes it in the static loadedPlaylist.
 * EXPAND rebuilds that playlist from four string-array resources with a PlaylistBuilder and can
 * then save it, while SAVE writes loadedPlaylist to a file. CANCEL is handled in onStartCommand on
 * the main thread, so it can flag the loader or builder in use. LOAD or setLoadedPlaylist must
 * come before EXPAND or SAVE, because both read loadedPlaylist.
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

public class Radio140747_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent on the main thread and read by the worker thread. It is never
	 * reset, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
    /**
     * In-memory copy of the last value passed to setStatus, used in broadcasts and in onDestroy.
     * Other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder in use are kept in volatile fields so onStartCommand and onDestroy
     * can cancel them from the main thread while the worker runs.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives this service instance and is shared by LOAD, EXPAND, SAVE and the
     * static accessors.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcaster;

	public Radio140747_PlaylistManager() {
        super("Radio140747_PlaylistManager");
    }
	
	/**
	 * Passing zero as the max age means the playlist is accepted whatever its timestamp. Without
	 * this extra, onHandleIntent defaults to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.LOAD", null, context, Radio140747_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // zero disables the age check
		return intent;
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.";
	}
	
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService calls onCreate before it delivers any
        // intent to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread for every intent before it is queued, so a CANCEL takes effect while
     * an earlier intent is still being handled on the worker.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then cancels any loader or builder still pending or running.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued for onHandleIntent by the superclass.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                
            	final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
            	long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	        		
	        		// Cancellation flagged on the service, the loader or the builder discards the
	        		// result even when a playlist was read. The builder may be left over from an
	        		// earlier EXPAND.
	        		if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        		if (playlist != null) {
		        			if (playlist != null) {
		                		final Intent loaded = new Intent();
		                		loaded.setAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		                		// Published before the broadcast so receivers can fetch it at once
		                		// through getLoadedPlaylist.
		                		loadedPlaylist = playlist;
		                		loaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		                		loaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                		broadcaster.sendBroadcast(loaded);
		                	}
		        		} else { // if playlist == null
		        			final Intent notLoaded = new Intent();
		                	notLoaded.setAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
		                	// so receivers can tell why nothing was loaded.
		                	notLoaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
		                	notLoaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		                	broadcaster.sendBroadcast(notLoaded);
		        		}
	        		} else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
	        		}
            	} else {
	        		// Reached when the filename is missing or empty.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
            	}
                
            } else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	// Read once into a local, so a concurrent setLoadedPlaylist cannot change the
            	// source partway through expansion.
            	final Playlist original = loadedPlaylist;
            	
            	if (original != null) {	
            		
            		final String originalId = original.id;
            		
	        		// Each id must name a string-array resource; getStringArray throws
	        		// Resources.NotFoundException for one that does not, including the default 0.
	        		final int filesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
	        		final int titlesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		final int descriptionsId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		final int typesId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
	        		// An empty filename forces saving off. A null filename still honours the flag,
	        		// and savePlaylist then reports ERROR_SAVING.
	        		final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	        		// Catches only cancellation flagged before expansion starts; cancellation
	        		// during the build is seen through expander.isCancelled below.
	        		if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, original.id);
		        		return;
	        		} else {
		        		if (original != null) {
		            		final Resources r = getResources();
		            		if (r != null) {
			            		// Stored in the field before building, so a CANCEL can call
			            		// expander.cancel() while addTracks runs.
			            		expander = new Playlist.PlaylistBuilder(original.id, original.name);
			            		if (expander != null) {
				            		final String[] files = r.getStringArray(filesId);
				            		final String[] titles = r.getStringArray(titlesId);
				            		final String[] descriptions = r.getStringArray(descriptionsId);
				            		final String[] types = r.getStringArray(typesId);
				            		final Playlist.PlaylistBuilder builder = expander;
				            		// Metadata not supplied by the resources is copied from the
				            		// loaded playlist.
				            		builder.author = original.author;
				            		builder.artwork = original.artwork;
				            		builder.description = original.description;
				            		builder.folder = original.folder;
				            		playlist = builder.addTracks(files, titles,
				            				descriptions, types).
				            				build();
			            		}
		            		}
		        		}
	        		}
	        		
	        		// Tested before the null check, so a cancelled build reports
	        		// CANCELLED_EXPANDING even if build returned a playlist.
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, originalId);
	        		} else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService receives the expanded playlist.
		        		AudioService.onPlaylistExpanded(playlist);
		                if (playlist != null) {
		                	final Intent expanded = new Intent();
		                	expanded.setAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	expanded.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaces the loaded playlist with the expanded one, so a later SAVE
		                	// writes the expanded version.
		                	loadedPlaylist = playlist;
		                	expanded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	broadcaster.sendBroadcast(expanded);
		                }
		                // Runs after the EXPANDED broadcast; the status then moves on to SAVED or
		                // ERROR_SAVING.
		                if (saveAfter) {
		                	savePlaylist(playlist, filename);
		                }
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, originalId);
	        		}
            	} else {
            		// No playlist has been loaded, so the error carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}

            } else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Writes whatever is loaded at this moment; a null playlist or a null or empty
            	// filename ends in ERROR_SAVING.
            	final Playlist playlist = loadedPlaylist;
        		final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
        		savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.CANCEL".equals(action)) {
            	// does nothing here but onStartCommand() will handle cancel() and stopSelf()
            }
        }
		
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the playlist is
	 * recent enough. A cancel or failure without an exception returns null and leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInterval) {
		Playlist playlist = null;
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
		    PlaylistStatus loadStatus;
		    try {
		    	// Taken before loading, so the time the load takes counts toward the age.
		    	final long currentTime = System.currentTimeMillis();
		    	storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long playlistDate = storage.timestamp;
					final long age = currentTime - playlistDate;
					// a non-positive interval disables the age check
					if (maxAgeInterval > 0 && (age < 0 || age > maxAgeInterval)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
	    			}
					playlist = storage.readPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// AudioService is told on the worker thread, before onHandleIntent sends the
	            	// loaded broadcast.
	            	AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}
        return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED only on success. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	// Replaces the storage field, so onDestroy sees this loader; it leaves the loader
	    	// alone while the status is SAVING.
	    	storage = new Playlist.PlaylistLoader(playlist);
	    	if (storage == null) {
	    		return;
	    	}
		    try {
				storage.save(this, filename);
				saved = true;
	        	setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }
	}

	/**
	 * The STATUS extra holds the status just set, telling receivers which step failed. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String originalId) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
		}
		if (originalId != null) {
			intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", originalId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	// Counts EXPANDING as saving as well.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so callers outside the service, or after it stops, see the last
	 * state. It returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPrefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager", Context.MODE_PRIVATE);
    	if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
    		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
    		status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	/**
	 * commit() writes synchronously; every caller is on the worker thread reached from
	 * onHandleIntent, so the main thread is not blocked.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
        final SharedPreferences playlistPrefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
        		editor.putString("STATUS", value.name());
        		editor.commit();
            }
        }
	}
	
    @Override
    public void onDestroy() {
    	// The loader is skipped while SAVING, so a write in progress is not cancelled partway
    	// through.
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
}
