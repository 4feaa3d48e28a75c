/*
 * Runs playlist work on a background IntentService worker and reports each outcome through local
 * broadcasts. Load, expand and save requests are queued and handled one at a time by
 * onHandleIntent, while onStartCommand acts on cancel requests on the calling thread so they reach
 * a loader or builder that is already running. Every step goes through setStatus, which records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so static helpers such as
 * readStatus can query progress from other components. The playlist that was loaded or expanded is
 * kept in a static field. Expand and save both read that field, so a successful load or a
 * setCurrentPlaylist call must have filled it first.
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

public class Radio87700_PlaylistManager extends IntentService {
	
	/**
	 * Each action value begins with the string getActionPrefix returns, so the action values and
	 * that prefix must be changed together.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.CANCEL";
	
	// Exceptionally this class contains an instance of Playlist!
	// It is NOT just used to load and save.
	private static Playlist currentPlaylist = null;

	// Broadcast Intents
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.ERROR";

    // Common Extras
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a PlaylistStatus name(), which receivers can turn back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	
	// Load Extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expand Extras
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_FILE = "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day
	
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio87700_PlaylistManager() {
		super("Radio87700_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio87700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * 
	 * @return The first part of all ACTION_ strings, including the dot.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.";
	}

	/**
	 * Load a Playlist from the given file.
	 * @return The playlist. May be null.
	 */
	private Playlist loadPlaylist(String streamFilename, long maxAgePlaylistMilliseconds) {
		// Returns null in several cases: a cancelled loader, a failed loader, a stale file, a
		// missing file or an I/O error. In the first two cases the status stays LOADING, and the
		// caller reports the outcome with that status.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, streamFilename);
				if (!loader.isCancelled()) {
			    	if (!loader.hasFailed()) {
			    		final long ageMilliseconds = now - loader.timestamp;
				        // For example, with a max age of 86,400,000 and a timestamp 172,800,000 ms
				        // old, the file is marked STALE and null is returned. A timestamp in the
				        // future gives a negative age and is also treated as stale.
				        if (maxAgePlaylistMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgePlaylistMilliseconds)) {
				            // Playlist is stale.
				        	setStatus(PlaylistStatus.STALE);
				        } else {
				        	playlist = loader.readPlaylist(this);
				        	setStatus(PlaylistStatus.FRESH);
				            // AudioService sees the playlist before onHandleIntent stores it in
				            // currentPlaylist.
				            AudioService.onPlaylistLoaded(playlist);
				        }
			    	}
				}
			} catch (FileNotFoundException e) {
	        	// The caller then sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			final String status = preferences.getString(PREF_STATUS, DEFAULT_STATUS.name());
			return PlaylistStatus.valueOf(status);
		}
		return DEFAULT_STATUS;
	}

	/**
	 * The current status goes into the broadcast so receivers can tell which step failed. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String streamFilename, String playlistId) {
		Intent broadastIntent = new Intent();
		broadastIntent.setAction(BROADCAST_ERROR);
		broadastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadastIntent.putExtra(EXTRA_STATUS, status.name());
		if (streamFilename != null)
			broadastIntent.putExtra(EXTRA_FILENAME, streamFilename);
		if (playlistId != null)
			broadastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcast the intent
		broadcaster.sendBroadcast(broadastIntent);
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	
	/**
	 * Save an existing Playlist to the given file and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String streamFilename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
		// the end.
		if (playlist != null && streamFilename != null && !"".equals(streamFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is kept in the field so onDestroy can see it. Because the status is
			// SAVING at this point, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, streamFilename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast
				Intent broadastIntent = new Intent();
				broadastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadastIntent.putExtra(EXTRA_FILENAME, streamFilename);
				
				// Broadcast the intent
				broadcaster.sendBroadcast(broadastIntent);
				
				// Returning here skips the error report below. An IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(streamFilename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status rather than the field, so they work without a service
	 * instance. A status written before the process ended is still reported.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// All broadcasts go through this manager, so onCreate must run before any intent is
    	// handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// A loader in the middle of a save is not marked cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null &&
    				(loader.isRunning() || loader.isPending()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null &&
    			(expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String streamFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgePlaylistMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (streamFilename == null || "".equals(streamFilename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(streamFilename, null);
                } else {
                	// Load the playlist
        	    	Playlist playlist = loadPlaylist(streamFilename, maxAgePlaylistMilliseconds);
        	    	// The cancelled flag is checked as well because onStartCommand can set it on
        	    	// the main thread while loadPlaylist runs. onStartCommand also marks the
        	    	// loader itself as cancelled.
        	    	if (cancelled || 
        	    			(loader != null && loader.isCancelled()) ||
        	    			(expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(streamFilename, null);
                	} else {
                		// Broadcast or Fail
                		if (playlist == null) {
                			// A null playlist can mean stale, not found, an I/O error or a failed
                			// loader. The status extra tells receivers which one.
                			Intent failBroadastIntent = new Intent();
                			failBroadastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			failBroadastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			failBroadastIntent.putExtra(EXTRA_STATUS, status.name());
                			failBroadastIntent.putExtra(EXTRA_FILENAME, streamFilename);
                			// Broadcast the intent
                			broadcaster.sendBroadcast(failBroadastIntent);
                		} else {
                			Intent broadastIntent = new Intent();
                			broadastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The shared playlist is replaced only after a successful load.
                			currentPlaylist = playlist;
                			broadastIntent.putExtra(EXTRA_FILENAME, streamFilename);
                			broadastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			// Broadcast the intent
                			broadcaster.sendBroadcast(broadastIntent);
                		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist oldPlaylist = getCurrentPlaylist();
            	if (oldPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	} else {
            		Playlist playlist = null;
            		// Get the IDs of the input XML resource arrays and file name
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String streamFilename = intent.getStringExtra(EXTRA_FILENAME);
            		String oldPlaylistId = oldPlaylist.id;
            		// Cancellation is sampled once, before any building starts. A later cancel is
            		// detected through expander.isCancelled instead.
            		final boolean isCancelled = cancelled;
            		// A null filename still makes save true when the extra asks for it, and
            		// savePlaylist then reports ERROR_SAVING.
            		final boolean save = !"".equals(streamFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (isCancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, oldPlaylist.id);
                		return;
            		} else {
                		// Get an Android Resources instance so the IDs can be resolved
            			Resources resources;
            			if ((resources = getResources()) != null) {
            				// The new playlist keeps the old id and name and copies the old link
            				// and folder. Its tracks come from the four resource arrays.
            				expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
            				if (expander != null) {
                				// Resolve the IDs into String[]
            	    			final String[] files = resources.getStringArray(filesResId);
            	    			final String[] titles = resources.getStringArray(titlesResId);
            	    			final String[] descriptions = resources.getStringArray(descriptionsResId);
            	    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
            		    		// Transfer stuff from the old playlist to the new one
            					expander.link = oldPlaylist.link;
            					expander.folder = oldPlaylist.folder;
            		    		
            		    		// Build the new playlist
            		    		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}
            		// onStartCommand may cancel the builder while build runs, and that outcome
            		// takes precedence over a built playlist.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, oldPlaylistId);
            		} else {
            			if (playlist != null) {
                			// Broadcast
                			setStatus(PlaylistStatus.EXPANDED);
                			// This receives the new playlist, and it is called before
                			// currentPlaylist switches to it.
                			AudioService.onPlaylistExpanded(playlist);
                			Intent broadastIntent = new Intent();
                			broadastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
                			broadastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			// Broadcast the intent
                			broadcaster.sendBroadcast(broadastIntent);
                			// Saving happens after the EXPANDED broadcast, and savePlaylist sends
                			// its own SAVED or ERROR broadcast.
                			if (save) {
                				savePlaylist(playlist, streamFilename);
                			}
                		} else {
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, oldPlaylistId);
                       	}
            		}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Get the playlist and filename
               	Playlist playlist = getCurrentPlaylist();
               	String streamFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, streamFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * even while the worker is busy. It sets the shared flag, cancels any loader and builder, and
     * calls stopSelf, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request immediately instead of waiting behind the running work
    	if (intent != null) {
            final String action = intent.getAction();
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
		// The cancel intent is still passed to super, so it also reaches onHandleIntent, where the
		// ACTION_CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
