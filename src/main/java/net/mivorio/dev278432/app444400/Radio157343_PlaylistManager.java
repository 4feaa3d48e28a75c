/*
 * Runs playlist work on a background worker thread. LOAD reads a saved playlist file and checks
 * its age. EXPAND builds a new playlist from string-array resources, copying the current
 * playlist's header fields. SAVE writes the current playlist to a file. Each request goes through
 * onHandleIntent, which records progress through setStatus and reports the outcome as a local
 * broadcast. The static currentPlaylist is shared with other components: LOAD and EXPAND replace
 * it on success, and SAVE and EXPAND read it. A cancel request is handled in onStartCommand on the
 * main thread, before it would reach the queue.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio157343_PlaylistManager extends IntentService {

	/**
	 * Base string that prefixes the actions, the broadcasts and the preference file name;
	 * getActionPrefix returns it with a trailing dot so receivers can match broadcasts.
	 */
	private static final String PLAYLIST_MANAGER = "net.mivorio.dev278432.app444400.Radio157343.PlaylistManager";
	private static final String _ACTION = PLAYLIST_MANAGER + ".action";
	public static String getActionPrefix() { return PLAYLIST_MANAGER + "."; }

	// Broadcast actions and extras
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";
	/**
	 * Extras use their own prefix, separate from the action prefix, so senders and receivers must
	 * use these exact keys.
	 */
	private static final String _EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = _EXTRA + ".FILENAME";
	private static final String EXTRA_STATUS = _EXTRA + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = _EXTRA + ".PLAYLIST_ID";
	// LOAD extras
	private static final String ACTION_LOAD = _ACTION + ".LOAD";
	private static final String EXTRA_MAX_AGE = _EXTRA + ".MAX_AGE_MILLISECS";
	// EXPAND extras
	private static final String ACTION_EXPAND = _ACTION + ".EXPAND";
	private static final String EXTRA_FILES_RES_ID = _EXTRA + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = _EXTRA + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA + ".SAVE_AFTER_EXPANDING";
	// SAVE extras
	private static final String ACTION_SAVE = _ACTION + ".SAVE";
	/**
	 * Volatile because onStartCommand and onDestroy read or write task state on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander are replaced for each task and are read from the main thread so they
	 * can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist stays available after the service instance is stopped once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Nothing here clears this flag, so once a cancel arrives it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	public Radio157343_PlaylistManager() {
		super("Radio157343_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
		// Prevent further progress on the current task
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time, so a cancel seen only in
		// onHandleIntent would act after the current task finished. Here the running tasks are
		// flagged at once. The intent still goes to super, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; createLoadIntent sends 0, which loadPlaylist
				// treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A playlist that was read successfully is still dropped if any cancel flag is
				// set, and the status becomes CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						// Broadcast success
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					boolean saveAfterExpanding = false;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an invalid id, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes this check; savePlaylist then rejects
					// it with ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
							saveAfterExpanding = true;
					}
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder copies the id, name and header fields from the
							// source, so the expanded playlist keeps the same id as the one it
							// replaces.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.author = source.author;
								expander.category = source.category;
								expander.artwork = source.artwork;
								expander.folder = source.folder;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation is checked after the build because expander.cancel() can be
					// called from the main thread while addTracks runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast success
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING, and a second
						// broadcast follows.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		} // if (intent != null)
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// A non-positive max age accepts a playlist of any age
				boolean stale;
		    	// Example: with a limit of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
		    	// old, the age is over the limit, so the result is STALE and the file is never
		    	// parsed. A timestamp in the future gives a negative age and also counts as stale.
		    	long age = now - loader.timestamp;
		    	stale = (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis));
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.readPlaylist(this);
		    	
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
		    } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save task is kept in the loader field so the SAVING check in onDestroy leaves it
		// alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Radio157343_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every error broadcast includes the status name so receivers can tell which stage failed; the
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Actions
	private static final String ACTION_CANCEL = _ACTION + ".CANCEL";

	/**
	 * A max age of 0 means loads started through this helper accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio157343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns. Blocking is acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the saved status, so it works even when the service is not running; returns UNKNOWN if
	 * no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus psn = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				psn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return psn;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ((ps == PlaylistStatus.SAVING)	|| (ps == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers supply the playlist for SAVE or EXPAND without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		
	}
}
