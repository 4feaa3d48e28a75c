/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each step
 * records its status both in a volatile field and in a private SharedPreferences file, which other
 * components poll through the static readers. Each step reports its outcome as a local broadcast.
 * The loaded or expanded playlist is kept in a static field that outlives the service and is
 * shared with callers. CANCEL intents are caught in onStartCommand before they queue, flagging the
 * current loader or builder and stopping the service.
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

public class Radio87710_PlaylistManager extends IntentService {
	
	/**
	 * Common prefix for the broadcast and action names; actionPrefix exposes it so receivers can
	 * match on it.
	 */
	private static final String AXN = "net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.";
	private static final String prefixed(String v) {
		return AXN + v;
	}
	
	/**
	 * Name of the preference file that setStatus writes and readStatus reads.
	 */
	static final String PREF_FILE = "net.mivorio.dev278432.app444400.Radio87710.PlaylistManager";
		
	static final String BROADCAST_PLAYLIST_LOADED = prefixed("broadcast.PLAYLIST_LOADED");
	static final String BROADCAST_PLAYLIST_NOT_LOADED = prefixed("broadcast.PLAYLIST_NOT_LOADED");
	static final String BROADCAST_PLAYLIST_SAVED = prefixed("broadcast.PLAYLIST_SAVED");
	static final String BROADCAST_PLAYLIST_EXPANDED = prefixed("broadcast.PLAYLIST_EXPANDED");
	static final String BROADCAST_ERROR = prefixed("broadcast.ERROR");
	
    private static final String ACTION_LOAD = prefixed("action.LOAD");
    private static final String ACTION_SAVE = prefixed("action.SAVE");
    private static final String ACTION_EXPAND = prefixed("action.EXPAND");
    private static final String ACTION_CANCEL = prefixed("action.CANCEL");

    /**
     * Extra keys use their own namespace, not the AXN prefix, so they cannot be built with
     * prefixed.
     */
    static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    
    private static final String PREF_STATUS = "STATUS";
            
    /**
     * Static, so it survives between service instances; it is set after a successful load or
     * expansion and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 * Once set, it is never cleared in this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save; onDestroy and onStartCommand act on whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Last status set; NOT_LOADED and ERROR broadcasts include its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builder of the expansion in progress, published here so a cancel from the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
		
	public Radio87710_PlaylistManager() {
		super("Radio87710_PlaylistManager");
	}
	
	public static String actionPrefix() {
		return AXN;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel an unfinished load (unless saving) and an unfinished expansion
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
     * Creates an intent for action LOAD of the given file, accepting a file of
     * any age.
     * 
     * @param context
     * @param filename
     *        The filename (without dir path) of the file to load from the base dir.
     * @return 
     *        Intent
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which only applies a limit above 0; without
        // this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see it even when
				// loading fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result, so a playlist read just before the cancel
					// is dropped and currentPlaylist is kept. loadPlaylist may already have set
					// FRESH and passed that playlist to AudioService.
					if (cancelled ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;  // Save the reference
							broadcast.putExtra(Radio87710_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio87710_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached when nothing was read; the status set by loadPlaylist (STALE,
						// NOT_FOUND or ERROR_LOADING) goes with the broadcast so receivers can
						// tell why. After a loader failure it is still LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Radio87710_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Radio87710_PlaylistManager.EXTRA_FILENAME, filename);
		    			broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy of the static field, so the whole expansion works on one playlist.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String plid = pl.id;
					// An id of 0 or one that names no array makes getStringArray throw
					// Resources.NotFoundException, which is not caught here, so callers must
					// supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before this intent ran stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the id and name of the current playlist, so
							// receivers see the same playlist id after expansion.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.folder = pl.folder;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build(); 
							}
						}
					}
					// A cancelled builder wins even if build returned a playlist, and
					// currentPlaylist then stays unexpanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before any save.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;  // Save the reference
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			    			broadcaster.sendBroadcast(broadcast);
						}
						if (save) {
							// Saving runs in the same worker call, and its SAVING and SAVED or
							// ERROR_SAVING statuses replace EXPANDED.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
		    }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel here, as a CANCEL intent would otherwise wait until the
		// worker thread becomes available to handle it.
		boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (cancel) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		    stopSelf();
		}
		// The CANCEL intent is still passed on and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Example: with the one-day limit of 86400000 ms, a timestamp 90000000 ms before
    			// now gives a loadingTime over the limit, so the result is STALE. A timestamp
    			// later than now also counts as STALE.
    			long now = System.currentTimeMillis();
    			// now is read before the load, so the age is measured from when loading started.
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				playlist = null;
    			} else {
    				long loadingTime = now - loader.timestamp;
    				// A limit of 0 or less skips the age check, so such a file is accepted at any
    				// age.
    				if (maxAgeMillisecs > 0 && (loadingTime < 0 || loadingTime > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    					playlist = null;
    				} else {
    					// The playlist is only read after the file passes the age check.
    					playlist = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    		} catch (FileNotFoundException ex) {
				// A missing file is an expected case: no stack trace is printed, and null is
				// returned with NOT_FOUND set.
				setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. The stored value persists across processes
     * and instances. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	if (pref != null && pref.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus pls = readStatus(ctx);
    	return pls == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks the status stored by the last step of any service instance, not that a worker is
     * running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus pls = readStatus(ctx);
    	return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus pls = readStatus(ctx);
    	return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING plus an error broadcast. Success sends SAVED and returns early. The loader is
     * replaced by one wrapping the playlist, and during the write the status is SAVING, which is
     * what onDestroy checks.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)  return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * Carries the current status so receivers learn which step failed. The filename and playlist
	 * id are added only when given.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio87710_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Radio87710_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			i.putExtra(Radio87710_PlaylistManager.EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcaster.sendBroadcast(i);
	}

    /**
     * The field is set before the preferences so broadcasts built next use it. commit writes
     * synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	SharedPreferences.Editor ed;
    	if (pref != null && (ed = pref.edit()) != null) {
        	ed.putString(PREF_STATUS, status.name());
        	ed.commit();
    	}
    }
}
