/*
 * Runs playlist work on the IntentService worker thread. LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, and each outcome goes out as a local broadcast carrying the
 * filename, playlist id or status name. Every step writes a PlaylistStatus both to a volatile
 * field and to private SharedPreferences, so the static status queries can read it from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so a LOAD must succeed before either has a playlist to work on. CANCEL is handled in
 * onStartCommand on the main thread, which flags and cancels the loader and builder the worker is
 * using.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev278432.app444400.Playlist.PlaylistBuilder;
import net.mivorio.dev278432.app444400.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio159620_PlaylistManager extends IntentService {

	public Radio159620_PlaylistManager() {
		super("Radio159620_PlaylistManager");
		mStatus = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with any caller in the
	 * process. It is replaced only after a successful load or expansion.
	 */
	private static Playlist mCurrentPlaylist;
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read and cancel them from the main thread. mLoader is reused for saving as well as loading.
	 */
	private volatile PlaylistLoader mLoader;
	private volatile PlaylistBuilder mExpander;
	private volatile PlaylistStatus mStatus;
	/**
	 * Set only by a CANCEL intent and never reset here. Once it is set, every later LOAD on this
	 * instance reports CANCELLED_LOADING, and every later EXPAND that finds a current playlist
	 * reports CANCELLED_EXPANDING.
	 */
	private volatile boolean mCancelled = false;

	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400." + "Radio159620.PlaylistManager" + ".";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio159620.PlaylistManager";

	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREF_STATUS = "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Builds an intent that loads the given playlist file; a max age of 0 disables the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio159620_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than mStatus, so it reflects the last value any instance
     * committed. It falls back to UNKNOWN when nothing was ever written. The stored string is a
     * PlaylistStatus name written by setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains(PREF_STATUS)) {
    			retval = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return retval;
    }

	static void setCurrentPlaylist(Playlist value) {
		mCurrentPlaylist = value;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
    /**
     * While saving, the loader is left running so that destroying the service does not interrupt a
     * write in progress. Otherwise a pending or running load is cancelled by setting its state,
     * and a pending or running expansion is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
    	if (mStatus != PlaylistStatus.SAVING) {
	    	if (mLoader != null) {
	    		if (mLoader.isPending() || mLoader.isRunning()) {
	    			mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (mExpander != null) {
    		if ((mExpander.isPending() || mExpander.isRunning())) {
    			mExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

	/**
	 * Broadcast intent to indicate an error. Error result constant is provided in the intent extras
	 * as EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must call setStatus before this method
		// for receivers to see the right cause.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		mBroadcastManager.sendBroadcast(intent);
	}
	
    /**
     * commit writes synchronously, so once this returns, getStatus from another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus value) {

		mStatus = value;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}    	
    }

    /**
     * Returns null unless the file loads and is young enough, and the status then shows why:
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without throwing,
     * the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxage_millisecs) {
    	Playlist retval = null;
        mLoader = new PlaylistLoader();
        if (mLoader != null) {
        	try {
				// Taken before load, so age is measured from the start of the call.
				long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					long age = now - mLoader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise, with a max of 86,400,000
					// ms and a timestamp two hours before now, age is 7,200,000 and the playlist
					// is read. A timestamp later than now gives a negative age and marks the
					// playlist STALE.
					if (maxage_millisecs <= 0 || (age >= 0 && age <= maxage_millisecs)) {
						retval = mLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(retval);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return retval;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips the write and goes straight to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !filename.equals("")) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces mLoader with one holding the playlist to write; onDestroy leaves it alone
	    	// while the status is SAVING.
	    	mLoader = new PlaylistLoader(playlist);
	        if (mLoader != null) {
	        	try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					// falls through to the error broadcast below.
					e.printStackTrace();
				}
	    	}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * For each outcome the status is set before the matching broadcast, because broadcastError and
	 * the not-loaded broadcast both send mStatus.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When no max age is passed, one day applies: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				// createLoadIntent always passes 0, which turns the age check off.
				long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 1);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxage_millisecs);
					// A cancel from onStartCommand may arrive while loadPlaylist runs, so the flag
					// and both workers are checked again before reporting. Any one of them being
					// cancelled counts as cancelled.
					if (!mCancelled && (mLoader == null || !mLoader.isCancelled()) && (mExpander == null || !mExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								mBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, mStatus.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}						
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistID = playlist.id;
					// Each id defaults to 0 when its extra is missing. The four ids name the
					// string arrays read below and passed to addTracks in this order.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// Only an empty filename turns saving off. A missing filename still lets the
					// extra enable doSave, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(savePlaylistFilename)) {
						doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the current playlist's id and name plus the
							// metadata copied below, so only the tracks come from resources.
							mExpander = new PlaylistBuilder(playlist.id, playlist.name);
							if (mExpander != null) {
								String [] urlInfoUrls = res.getStringArray(filesResID);
								String [] urlInfoTitles = res.getStringArray(titlesResID);
								String [] titleInfoDescriptions = res.getStringArray(descriptionsResID);
								String [] urlInfoTypes = res.getStringArray(trackTypesResID);
								// The metadata and the folder, which the asset tracks play from,
								// come from the loaded playlist.
								mExpander.author = playlist.author;
								mExpander.link = playlist.link;
								mExpander.description = playlist.description;
								mExpander.artwork = playlist.artwork;
								mExpander.folder = playlist.folder;
								expanded = mExpander.addTracks(urlInfoUrls, urlInfoTitles, titleInfoDescriptions, urlInfoTypes).build();
							}
						}
					}
					// The builder may have been cancelled from onStartCommand during addTracks or
					// build; that case is reported as cancelled even when a result exists.
					if (!(mExpander != null && mExpander.isCancelled())) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the current
							// playlist is replaced below.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expanded);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								mBroadcastManager.sendBroadcast(broadcast);
							}
							// Saving runs after the expanded broadcast and sends its own SAVED or
							// error broadcast. It uses the expanded playlist directly rather than
							// rereading the current one.
							if (doSave) {
								savePlaylist(expanded, savePlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// onStartCommand runs on the main thread before the intent is queued, so a cancel
	    	// reaches the loader and builder while the worker is still busy. The intent is still
	    	// passed on to super afterwards, and onHandleIntent ignores it.
	    	if (ACTION_CANCEL.equals(action)) {
	    		mCancelled = true;
				if (mLoader != null) {
					mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
	    	}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }

}
