/*
 * Loads, expands and saves a playlist on an IntentService worker thread. Each step's
 * PlaylistStatus is kept in a volatile field and also written to private SharedPreferences, so
 * other components can poll it through the static read helpers. onHandleIntent dispatches on the
 * action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from the static current one
 * plus resource string arrays and may then call savePlaylist, and SAVE writes the current
 * playlist. Results go out as local broadcasts whose actions start with ACTION_BASE_BROADCAST,
 * while CANCEL is acted on in onStartCommand so it can reach a loader or expander that
 * onHandleIntent is still running.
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

public class Radio87649_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is also copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expand and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	private static final String ACTION_BASE = "net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.";
	private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio87649.PlaylistManager";

    /**
     * Extra keys use this prefix, which differs from ACTION_BASE, so both strings must stay as
     * they are for senders and receivers to match.
     */
    static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
	static final String ACTION_BASE_BROADCAST = ACTION_BASE + "broadcast.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	/**
     * In case cancellation is requested.
     */
    private volatile boolean cancelled = false;

    /**
     * The currently active playlist loader.  It can be active even with a
     * cancelled task, if that task has not yet completed.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The currently active playlist expander.  It can be active even with a
     * cancelled task, if that task has not yet completed.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

	public Radio87649_PlaylistManager() {
		super("Radio87649_PlaylistManager");
	}

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, whereas an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio87649_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_BASE;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", newStatus.name());
            	editor.commit();
            }
        }
	}
	
	/**
	 * The current status name lets receivers tell which kind of failure happened; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction(ACTION_BASE_BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, or the
	 * load was cancelled or failed; the status is set to match, except that a cancelled or failed
	 * load leaves it untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		PlaylistStatus resultStatus;
		
		playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
			try {
	            // Taken before loading, so the time spent reading the file is not counted as
	            // playlist age.
	            long now = System.currentTimeMillis();
				playlistLoader.load(this, filename); // throws FileNotFoundException
				// A cancelled or failed load leaves the status unchanged
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		            long playlistAge = now - playlistLoader.timestamp;
	                // Example: maxAgeMillis 86400000 and a timestamp 25 hours old gives an age of
	                // 90000000, which is over the limit, so the result is STALE; a timestamp in
	                // the future (negative age) is also stale, and maxAgeMillis 0 skips the check.
	                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	        			return null;
	                }
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException exc) {
				resultStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException exc) {
				exc.printStackTrace();
    			resultStatus = PlaylistStatus.ERROR_LOADING;
			}
	        setStatus(resultStatus);
        }
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING; otherwise
	 * the playlist is wrapped in a loader and written, ending in SAVED with a PLAYLIST_SAVED
	 * broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader means a later CANCEL or onDestroy acts on this saving
			// loader rather than any earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	
				Intent intent = new Intent();
				intent.setAction(ACTION_BASE_BROADCAST + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must be set before the
		// first intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so a save in progress can finish;
		// the expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {	
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlistId, action;
        if (intent != null) {
        	action = intent.getAction();        	
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            	if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
            	else {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		
            		// Placed before the null check because a cancelled load also returns null;
            		// without it a cancel would be reported as PLAYLIST_NOT_LOADED instead of
            		// CANCELLED_LOADING.
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                    	return;
            		}
            		if (playlist != null) {
                		if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BASE_BROADCAST + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio87649_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio87649_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                		}
            		}
            		else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader reported a failure.
                        broadcastIntent.putExtra(Radio87649_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio87649_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
            		}
            	}
            }
            else if ((Radio87649_PlaylistManager.ACTION_BASE + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken once so the rest of the branch works from one playlist even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist previousPlaylist = currentPlaylist;
            	if (previousPlaylist != null) {
	            	int filenameResId, titleResId, descriptionResId, typeResId;
	            	boolean saveAfterExpanding;
	            	playlistId = previousPlaylist.id;
		        	// Each resource id defaults to 0 when the extra is missing.
		        	filenameResId = intent.getIntExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0);
		        	titleResId = intent.getIntExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0);
		        	descriptionResId = intent.getIntExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
		        	typeResId = intent.getIntExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
		        	filename = intent.getStringExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "FILENAME");
		        	// Saving needs the flag and a filename that is not empty; a null filename
		        	// still uses the flag, and savePlaylist then reports ERROR_SAVING.
		        	saveAfterExpanding = "".equals(filename) ? false :
		        		intent.getBooleanExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
	
					Playlist playlist = null;
					
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, previousPlaylist.id);
		            	playlist = null;
		            	return;
		    		}
			        else if (previousPlaylist != null) {        	
			        	Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filenameResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] types = resources.getStringArray(typeResId);
								// The folder is given to the builder first, so asset tracks
								// still play from it, and addTracks then adds the resource arrays.
								playlistExpander.folder = previousPlaylist.folder;
								// The expanded playlist keeps the previous id and name but is
								// built fresh from the four resource arrays.
								playlist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
							}
						}
			        }           		
		        	
		    		// Checked after build so a cancel that arrived while tracks were being added
		    		// is reported instead of the result.
		    		if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		            	return;
		    		}
		    		if (playlist != null) {
			            setStatus(PlaylistStatus.EXPANDED);
			            // AudioService gets the expanded playlist before it replaces
			            // currentPlaylist and the PLAYLIST_EXPANDED broadcast goes out.
			            AudioService.onPlaylistExpanded(playlist);
		        		if (playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(Radio87649_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
		        		}
			            
		        		// savePlaylist moves the status on from EXPANDED to SAVING and then to
		        		// SAVED or ERROR_SAVING, so pollers see the save as the final state.
		        		if (saveAfterExpanding) {
				        	savePlaylist(playlist, filename);
			        	}
			        }
		    		else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	            }
            	else {
		            // With no current playlist there is nothing to expand, so the error broadcast
		            // carries neither filename nor id.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
            	}
            }
            else if ((Radio87649_PlaylistManager.ACTION_BASE + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra(Radio87649_PlaylistManager.EXTRA_PREFIX + "FILENAME");
            	// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
            else if ((Radio87649_PlaylistManager.ACTION_BASE + "action.CANCEL").equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}
	
    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL can flag the
     * loader and expander that onHandleIntent is busy with and then ask the service to stop; the
     * CANCEL intent itself is still passed on to super and later reaches onHandleIntent, which
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
	    	if ((Radio87649_PlaylistManager.ACTION_BASE + "action.CANCEL").equals(action)) {
	    		cancelled = true;
	            if (playlistLoader != null) {
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	            	playlistExpander.cancel();
	            }
	            stopSelf();
	    	}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
