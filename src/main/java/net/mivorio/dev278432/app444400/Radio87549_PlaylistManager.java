/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the last known playlist with tracks read from string-array resources, and saving a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll progress through the static readStatus helpers.
 * Results go out as local broadcasts whose actions all start with getActionPrefix(). A loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE depend on an earlier LOAD,
 * EXPAND or setLastPlaylist in the same process. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the running loader or builder, while onHandleIntent checks those
 * flags after each long step.
 */
package net.mivorio.dev278432.app444400;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87549_PlaylistManager extends IntentService {
    private static final String CLASS_PREFIX = "Radio87549";
    
    private static final String PACKAGE_NAME = "net.mivorio.dev278432.app444400." + CLASS_PREFIX;

    /**
     * Name of the shared preferences file that holds the single "STATUS" entry written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_KEY = PACKAGE_NAME + ".PlaylistManager";

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

    // Intent extras
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
        PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives a single service instance, because the service may be destroyed
     * between requests; ACTION_EXPAND and ACTION_SAVE read whatever an earlier load, expand or
     * setLastPlaylist left here.
     */
    private static Playlist lastPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // volatile: set on the worker thread, read in onDestroy()
    /**
     * loader and expander are volatile because onStartCommand and onDestroy flag them on the main
     * thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and not reset afterwards, so any LOAD or EXPAND this same instance
     * handles later ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio87549_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(CLASS_PREFIX + "_PlaylistManager");
    }
    
    /**
     * Passing a max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent
     * lacking this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio87549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Returns null when the loader is cancelled or failed, the saved copy is too old, the file is
     * missing or reading throws. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, but leaves the
     * caller's LOADING status untouched on cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();;
        if (loader != null) {
        	try {
	            // Taken before load() so the age is measured from when the request started.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed()) {
	                // Not loaded for some reason
	                return playlist;
	            }
	            long age = now - loader.timestamp; // Age of previous playlist
	            // Example: with maxage 86,400,000 (one day) and a playlist saved 25 hours earlier,
	            // age is 90,000,000 and exceeds maxage, so the result is STALE. A negative age, a
	            // timestamp later than now, is stale too; a maxage of 0 or less skips the check.
	            if (maxage > 0 && (age < 0 || age > maxage)) {
	                // Saved playlist is too old to be used
	                setStatus(PlaylistStatus.STALE);
	                return playlist;
	            }
	
	            // Either maxage is 0, meaning any saved playlist is used, or the saved playlist is recent enough
	            playlist = loader.readPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
	            // AudioService gets the playlist here, before onHandleIntent sends the LOADED
	            // broadcast.
	            AudioService.onPlaylistLoaded(playlist);

        	} catch(FileNotFoundException fnfe) {
        		// This catch must stay ahead of the IOException one, its superclass, so a missing
        		// file reports NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
    }
    
    /**
     * Lets other components seed the playlist that EXPAND and SAVE work on.
     */
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written something; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;    	
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Keeps the status in memory and persists it so other components can read it
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds onDestroy and the broadcast extras; commit() writes synchronously, so
        // readStatus elsewhere sees the new value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
        	// If we're in the midst of saving a playlist, don't disrupt any of it.
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }

        // Unlike the loader, a running expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The extra carries the current status name so receivers can tell which step failed; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(errorIntent);        
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist, ending in SAVED plus a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING plus an error broadcast. Replacing the loader field means a later
     * cancel or onDestroy acts on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {            
	    	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
        }
        
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
	        return;
	    }
    	try {
    		loader.save(this, filename);
       		setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        	// Returning here keeps the error path below for the IOException case only.
        	return;
		} catch (IOException e) {
			e.printStackTrace();
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // app is cancelling a preparation thread; we're not sure what the PlaylistLoader
                    // instance is doing, so set it to cancelled to discard the work
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which flags the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Playlist playlist;
        if (intent == null) { return; } // No action was sent to IntentService
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Loads the saved playlist unless it is older than maxage
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent; createLoadIntent always sets 0.
            final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxage);
            // Checked after loading because a cancel can land on the main thread during the load;
            // any of the three flags turns the result into CANCELLED_LOADING, even when a playlist
            // was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	// Cancelled by the app, the playlist loader or the expander
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // loader failed without throwing.
            if (playlist == null) {
                // The saved playlist is stale, missing or could not be read
                Intent notLoadIntent = new Intent();
                notLoadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadIntent);
                
                return;
            }
            
            // Tell the app the playlist is loaded
            if (playlist != null) {
            	Intent loadIntent = new Intent();
	            loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Stored before the broadcast is sent, so a receiver that reacts by requesting
        		// EXPAND finds this playlist.
        		lastPlaylist = playlist;
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(loadIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Builds an expanded playlist from the resource arrays
            setStatus(PlaylistStatus.EXPANDING);
            // Without an earlier load or setLastPlaylist this is null and the request ends with
            // ERROR_EXPANDING.
            playlist = lastPlaylist;            
            if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            	return; // Nothing to expand
            }

            // Captured now because lastPlaylist is replaced once expansion succeeds.
            final String playlist_id = playlist.id; // For posterity even if playlist changes

            // The ids default to 0 when missing, and getStringArray(0) throws
            // Resources.NotFoundException, so all four extras must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set savePlaylist is
            // still called and rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descs = resources.getStringArray(descsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the playlist-level fields from the source (its artwork, its link
                        // and the folder its asset tracks play from), since the builder only
                        // receives the id and name.
                        expander.artwork = playlist.artwork;
                        expander.link = playlist.link;
                        expander.folder = playlist.folder;
                        expanded = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
            
            // A cancel arriving during the build discards the result, even if build() returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
                // Building playlist was cancelled, so don't use expanded playlist
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            
            if (expanded != null) {
            	setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist first; replacing lastPlaylist below
                // means a later SAVE writes this expanded version.
                AudioService.onPlaylistExpanded(expanded);
                
                // Tell the app we expanded the playlist
                if (expanded != null) {
                	Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		lastPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                
                if (saveAfterExpanding) {
	                // Runs on the same worker thread, so the status moves on from EXPANDED to
	                // SAVING and then to SAVED or ERROR_SAVING.
	                savePlaylist(expanded, filename);
                }

                return;
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again, or ERROR_SAVING when lastPlaylist is null or the
        	// filename is null or empty.
        	setStatus(PlaylistStatus.SAVING);
        
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(lastPlaylist, filename);
        	return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }
}
