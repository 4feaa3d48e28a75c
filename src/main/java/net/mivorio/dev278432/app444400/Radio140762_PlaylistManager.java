/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast that carries a status name, filename or playlist id. Each step's status goes
 * into a volatile field and into a private preferences file, so the static is-helpers and
 * readStatus can query progress without binding to the service. A successful load or expansion
 * replaces the static shared playlist; expansion and saving then work from that playlist, so a
 * load or setSharedPlaylist has to come before them. Cancellation is handled in onStartCommand,
 * which runs before the cancel intent is queued and cancels the current loader or expander
 * directly.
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
 * An {@link android.app.IntentService} subclass for loading, saving and expanding
 * playlists. Use <code>createLoadIntent()</code> to get an Intent that loads a playlist file.<br><br>
 * Broadcasts are sent on completion of the operation.
 * You can check the loading/expanding/saving status by calling isExpanding(), isLoadingOrExpanding
 * and isSavingOrExpanding.<br><br>
 * The last loaded/expanded playlist is stored as a shared static variable. Use getSharedPlaylist
 * to get this.<br><br>
 * Starting the service with the cancel action cancels loading/expanding.
 * onDestroy cancels a loader or expander that is still busy.
 */
public class Radio140762_PlaylistManager extends IntentService {
    
    /**
     * onStartCommand compares the incoming action against a literal equal to this value, so the
     * two must stay identical.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.SAVE";
    
    public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    
    /**
     * setStatus writes the status into this preferences file and readStatus reads it back, so both
     * must use the same file name and key.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; a save also reuses this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a cancel intent and never cleared here, so after one cancel every later load or
     * expansion in the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced on each successful load or expansion, or through setSharedPlaylist; the expand and
     * save actions read it as their input.
     */
    private static Playlist sharedPlaylist;

    /**
     * Creates an IntentService.
     */
    public Radio140762_PlaylistManager() {
        // The name is passed to IntentService as the name of its worker thread.
        super("Radio140762_PlaylistManager");
    }
    
    /**
     * Every action and broadcast constant starts with this prefix, so receivers can match all of
     * them with one startsWith test.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.";
    }
    
    /**
     * Reads the persisted value rather than the field, so the answer survives the service
     * stopping; if the process dies mid-load, LOADING stays stored until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key is absent; valueOf only succeeds because setStatus stores the
     * enum's name(), and any other string would throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}    		
    	}
    	return readStatus;
    }
    
    /**
     * A max age of 0 makes loadPlaylist take its time <= 0 branch, so the file is accepted however
     * old its timestamp; the 24-hour default applies only to load intents without this extra.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio140762_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, because savePlaylist puts its save
        // loader into the same field.
        if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        		
        	}
        }
        
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, used only when the extra is missing.
                long time = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24); // 24 hours
                
                // A null or empty name never reaches the loader; broadcastError drops a null
                // filename but passes an empty one through.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, time);
                	
                	// Any cancellation signal wins over the load result, including an expander
                	// from an earlier expansion that was cancelled.
                	if (cancelled ||
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		// A null playlist means stale, not found, an I/O error, or a loader that
                		// failed without throwing; the status name sent along is STALE, NOT_FOUND,
                		// ERROR_LOADING or, in the last case, still LOADING.
                		if (playlist != null) {
                			if (playlist != null) {
                				Intent loadedIntent = new Intent();
                				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The shared playlist is replaced before the broadcast goes out,
                				// so receivers that call getSharedPlaylist see the new one.
                				sharedPlaylist = playlist;
                				loadedIntent.putExtra(EXTRA_FILENAME, filename);
                				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                          
                				broadcastManager.sendBroadcast(loadedIntent);
                 			}
                		} else {
                			Intent notLoadedIntent = new Intent();
                			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                          
                			broadcastManager.sendBroadcast(notLoadedIntent);
                		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion builds on whatever is shared at this moment; with nothing loaded, the
            	// error broadcast below carries neither filename nor id.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist loadedPlaylist = sharedPlaylist;
            	
            	if (loadedPlaylist != null) {
                	String playlistId = loadedPlaylist.id;
                	
                    // All four ids default to 0, so an expand intent has to carry each of them:
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded, so a null filename with the flag set
                    // still tries to save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    
                    // Checks for cancellation before any resources are read, so a cancel that
                    // arrives while the intent is queued skips the build entirely.
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, loadedPlaylist.id);
                		return;
                	} else if (loadedPlaylist != null) {
                    	Resources res = getResources();
                    	
                        if (res != null) {
                        	// The builder takes id and name. The link, the folder the asset tracks
                        	// play from and the category are copied below, before build.
                        	expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        	
                        	if (expander != null) {
                        		String[] files = res.getStringArray(filesResId);
                        		String[] titles = res.getStringArray(titlesResId);
                        		String[] descriptions = res.getStringArray(descriptionsResId);
                        		String[] trackTypes = res.getStringArray(trackTypesResId);
                        		
                        		expander.link = loadedPlaylist.link;
                        		expander.folder = loadedPlaylist.folder;
                        		expander.category = loadedPlaylist.category;
                        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
                    
                    // A cancelled expander discards the result even if build returned a playlist,
                    // so a cancelled expansion is never shared or saved.
                    if ((expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		// The order here is status EXPANDED, then AudioService, then the shared
                		// playlist and broadcast, then the optional save, which moves the status
                		// on to SAVING and then SAVED or ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                		
                		if (playlist != null) {
                			Intent expandedIntent = new Intent();
                			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			sharedPlaylist = playlist;
                			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                          
                			broadcastManager.sendBroadcast(expandedIntent);
                		}
                		
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            	
            	
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the shared playlist as it is at this moment; if none is set, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(sharedPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
            	
            	// Just return. Cancelled is set before intent processing by onStartCommand.
            	
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long time) {
    	Playlist playlist = null;
    	
    	// A fresh loader per call replaces the field, so a cancel always reaches the load
    	// currently running.
    	loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        	try {
            	// Age is measured from before the load. With time = 86,400,000 and timestamp
            	// 90,000,000 ms before now, the result is STALE. A negative age is also STALE
            	// unless time <= 0.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	
            	// A cancelled or failed loader leaves the playlist null and the status at LOADING
            	// for the caller to interpret.
            	if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                	
                    if (time <= 0 || (age >= 0 && age <= time)) {
                    	// The playlist is read only after the freshness check passes, so a STALE
                    	// load does no read and returns null.
                    	playlist = loader.readPlaylist(this);
                    	
                    	setStatus(PlaylistStatus.FRESH);
                    	
                    	AudioService.onPlaylistLoaded(playlist);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
            	}
        	} catch (FileNotFoundException fe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }
    
    /**
     * Wraps the playlist in a loader that writes it to the file; success sets SAVED and broadcasts
     * it, while a null playlist, null or empty name, or IOException ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Storing the save loader in the shared field is what lets onDestroy tell a save in
	    	// progress apart from a load.
	    	loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (loader == null) {
	        	return;
	        }
	        
	        try {
	        	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	saved = true;
	        	
	        	Intent savedIntent = new Intent();
	        	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	savedIntent.putExtra(EXTRA_FILENAME, filename);
	          
	        	broadcastManager.sendBroadcast(savedIntent);
	        	
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
		}
		
		if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            String action = intent.getAction();
            
            if ("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stopping leads to onDestroy, which cancels any pending or running expander
            	// again; the cancel intent is still queued by the super call, where onHandleIntent
            	// ignores it.
            	stopSelf();
            }
            
        }
        return super.onStartCommand(intent, flags, startId);        
    }
    
    /**
     * Sends the current status name, so callers set the status first; the filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Set the status field, and write the status to a shared preference file, so that
     * the status can be read with readStatus.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_STATUS, status.name());
        		// commit writes synchronously on the worker thread, so once this returns,
        		// readStatus from another component sees the new value.
        		editor.commit();
        	}
    	}
    }
    
    /**
     * Lets other code supply the playlist that later expand and save intents operate on, without
     * loading a file.
     */
    static void setSharedPlaylist(Playlist newPlaylist) {
    	sharedPlaylist = newPlaylist;
    }

}
