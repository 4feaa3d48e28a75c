/*
 * Runs an IntentService that loads, expands and saves a playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL actions built from getActionPrefix(). Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query progress through the static readStatus and is* helpers without binding. The current
 * playlist lives in a static field: LOAD sets it, EXPAND rebuilds it with tracks from string-array
 * resources and replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or
 * setLoadedPlaylist. Outcomes go out as local broadcasts, and loaded or expanded playlists are
 * also handed to AudioService. CANCEL is handled in onStartCommand, so it can flag a loader or
 * builder while another intent is being handled.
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
 * onHandleIntent handles one intent at a time on the worker thread, while onStartCommand and
 * onDestroy run on the main thread.
 */
public class Radio157342_PlaylistManager extends IntentService {
	
	static final String PLAYLIST_FILENAME_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; 0 accepts a saved playlist of any age, and an absent extra falls back to
	 * DEFAULT_PLAYLIST_MAX_AGE.
	 */
	static final String PLAYLIST_MAX_AGE_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, one day.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;
	/**
	 * The status is kept here as well as in memory, so readStatus can report it after this service
	 * instance is gone.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio157342.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) reads or
	 * writes them while the worker thread uses them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set by CANCEL it stays true for the rest of this instance, so later LOAD and EXPAND
	 * intents handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance for as long as the process lives;
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio157342_PlaylistManager() {
		super("Radio157342_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.";
	}
	
	/**
	 * Puts a max age of 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio157342_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
		loadIntent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns the playlist or null; status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a
	 * cancelled or failed load returns null without changing it, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		
		Playlist loadedPlaylist = null;
		PlaylistStatus status;
		
		// Kept in the field so CANCEL and onDestroy can mark it cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			
			try {
			
				// Taken before the load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				
				// load the file
				loader.load(this, playlistFilename);
				
				// a cancelled or failed load gives no playlist
				if (loader.isCancelled() || loader.hasFailed()) { 
					return null; 
				}
		
				// a maxAge above 0 rejects playlists older than that (milliseconds);
				// a maxAge of 0 accepts any age
				if (maxAge > 0) {
					// Example: now 1000000, timestamp 900000 gives age 100000, well within a
					// maxAge of 86400000; a timestamp later than now gives a negative age and is
					// also treated as stale.
					long age = now - loader.timestamp;
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
						
				// Read only after the age check passes, so a stale file yields no playlist.
				loadedPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// swapping the two catches would not compile.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only through one of the two catches.
			setStatus(status);
		}
				
		return loadedPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs != null && prefs.contains(STATUS_KEY)
				? PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : status;
	}
	
	/**
	 * Moves status SAVING, then SAVED or ERROR_SAVING; a null playlist or a null or empty filename
	 * fails at once.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader from an earlier LOAD; onDestroy leaves this one alone while status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			
			// send playlist saved broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only reached after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(playlistFilename, null);
	}
		
	/**
	 * Sends the current status name, so setStatus must be called first for receivers to see which
	 * step failed.
	 */
	private void broadcastError(String playlistFilename, String loadedPlaylistId) {
		
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (playlistFilename != null) {
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
		}
		if (loadedPlaylistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylistId);        			
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	// stores the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this, and onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// abandon a loader (unless saving) or expander that is still at work
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// Only an intent without the extra gets one day; createLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, DEFAULT_PLAYLIST_MAX_AGE);
				
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(playlistFilename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
				
				// Cancellation is checked after loadPlaylist returns and takes precedence over any
				// playlist it produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);						
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The local variable shadows the static field, so this. is needed to
							// reach it; later EXPAND and SAVE use this playlist.
							this.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so a concurrent setLoadedPlaylist does not change the
				// playlist mid-expansion.
				Playlist loadedPlaylist = Radio157342_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String loadedPlaylistId = loadedPlaylist.id;
								
				Playlist expandedPlaylist = null;
				
				// An absent id stays 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				boolean saveAfterExpanding = false;
				// A null filename passes this check; if saving is requested, savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(playlistFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				}
				
				// Checked before the resources are read, so a CANCEL that arrived earlier skips
				// the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so CANCEL and onDestroy can cancel it while addTracks
							// and build run.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);							
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);						
								// The expanded playlist keeps the loaded playlist's id, name, folder and
								// metadata.
								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.source = loadedPlaylist.source;
								expander.folder = loadedPlaylist.folder;
								// The four arrays are passed in parallel to addTracks before build
								// produces the new playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else { 
								expandedPlaylist = null;
							}
						} else { 
							expandedPlaylist = null;
						}
					}
				}
				
				// A cancellation during addTracks or build wins over any playlist it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else {

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the static field is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist makes a later SAVE write the expanded
							// version.
							this.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				Playlist loadedPlaylist = Radio157342_PlaylistManager.loadedPlaylist;
				// Writes whatever the static field holds; null leads to ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(loadedPlaylist, playlistFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	// CANCEL is handled here, before the intent is queued, so that work
	// already running in onHandleIntent can be stopped
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Set on the main thread and read by the worker thread through the volatile field.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Destroying the service runs onDestroy, which again cancels a loader or builder
				// that is still running.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
