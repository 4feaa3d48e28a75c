/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from resource string arrays
 * through Playlist.PlaylistBuilder, and SAVE writes a playlist back to a file. The static
 * currentPlaylist carries a successful LOAD into a later EXPAND or SAVE, so EXPAND only succeeds
 * once some playlist has been loaded or set. Every status change is also committed to shared
 * preferences so other components can poll it through readStatus. Results leave as local
 * broadcasts, while a CANCEL intent is handled on the main thread by flagging the loader and
 * builder the worker is using.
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

public class Radio87545_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; written on successful load or expand, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by CANCEL and never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
	
	public Radio87545_PlaylistManager() {
		super("Radio87545_PlaylistManager");
	}

	/**
	 * The trailing dot is stripped in setStatus to form the preferences name, which matches the
	 * name hard-coded in readStatus.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String plsFileName) {
		Intent broadcastIntent =
				new Intent(Radio87545_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio87545_PlaylistManager.class);
		broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", plsFileName);
		// A max age of 0 disables the staleness check in loadPlaylist, whose test requires
		// maxAgeMillis > 0.
		broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return broadcastIntent;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so CANCEL takes effect while
			// onHandleIntent is still busy with an earlier intent. The CANCEL intent is still
			// queued afterwards and does nothing there.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so only loads are cut off here; the
		// builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null)
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Called from worker thread, execute a potentially long-running task
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// load and build playlist
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
				// The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
				// extra is absent; createLoadIntent always puts 0.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if (fileName == null || "".equals(fileName)) {
					setStatus( PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading and overrides whatever status
					// loadPlaylist set, so even a FRESH playlist ends in an error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					} else if (null == playlist) {
						// Broadcast intent indicating that playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reports failure.
						broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, so a failed load keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// expand playlist using track info from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sparsePlaylist = currentPlaylist;
				String playlistId = null;
				if (sparsePlaylist != null) {
					playlistId = sparsePlaylist.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
					// A null fileName passes the empty-string test here; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sparsePlaylist.id);
						return;
					} else if (sparsePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and name from the sparse playlist; folder,
							// author and category are copied next, and tracks come from four
							// parallel resource arrays.
							builder = new Playlist.PlaylistBuilder(sparsePlaylist.id, sparsePlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.folder = sparsePlaylist.folder;
								builder.author = sparsePlaylist.author;
								builder.category = sparsePlaylist.category;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL arriving during addTracks or build makes the builder report
					// cancelled, which takes priority over any result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // send the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // update current playlist with full playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

						// The save runs after the EXPANDED broadcast and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// save current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or missing
				// file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
			
		}
	}

	/**
	 * The loader is kept in the field so onDestroy can see it, though onDestroy skips it while
	 * status is SAVING. An IOException falls through to the error broadcast at the end.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}

	/**
	 * These read the persisted status rather than the field, so they work from any context; since
	 * preferences persist, the value may come from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long msDiff = now - loader.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, msDiff
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative msDiff and is also STALE.
				if (maxAgeMillis > 0 && (msDiff < 0 || msDiff > maxAgeMillis)) {
					// data is older than maxAgeMillis, return immed.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = loader.readPlaylist(this);

				// FRESH is recorded before AudioService is told about the playlist.
				setStatus(PlaylistStatus.FRESH);
				// Send full playlist to audio service
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		// commit writes synchronously, so the stored status is current before the caller sends any
		// broadcast.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}		
	}

	/**
	 * Reads the worker status stored in preferences
	 * @param context The context wrapper
	 * @return Status of PlaylistManager worker
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the shared playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

    private void sendError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call; the file name and id extras are added only
        // when non-null.
        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null)
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", playlistFileName);
        if (playlistId != null)
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
