/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through Playlist.PlaylistLoader and rejects it if it is too old. EXPAND rebuilds the
 * current playlist from four string-array resources. SAVE writes the current playlist to a file.
 * Every status change goes into a volatile field and into shared preferences, where readStatus and
 * the is* helpers read it, and the resulting playlist is kept in a static field shared with
 * callers. Cancel requests arrive through onStartCommand on the main thread, which flags the
 * loader or expander that is running.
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

public class Radio87703_PlaylistManager extends IntentService {
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     * BROADCAST_ERROR always carries EXTRA_STATUS, and carries EXTRA_FILENAME or EXTRA_ID only
     * when broadcastError is given one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.broadcast.ERROR";
    /**
     * ACTION_CANCEL takes effect at once in onStartCommand. The other actions wait in the
     * IntentService queue and run one at a time in onHandleIntent.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Serves as the shared-preferences file name for the status and as the base of
     * getActionPrefix.
     */
    private static final String FILENAME = "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * The fields below are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private LocalBroadcastManager localBroadcaster;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Radio87703_PlaylistManager() {
        super("Radio87703_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file built by this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio87703_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	/**
	 * Gives "net.mivorio.dev278432.app444400.Radio87703.PlaylistManager.", which matches the
	 * ACTION_ and BROADCAST_ constants but not the EXTRA_ ones, since those lack the "Radio87703."
	 * part.
	 */
	public static String getActionPrefix() {
		return FILENAME + ".";
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, because every handler path ends by sending one.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress can finish
        // writing. A pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel can reach a job that is
    	// already running. The cancel intent is still passed to super, and onHandleIntent then
    	// ignores it.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    	        // Nothing in this class resets this flag, so any later LOAD or EXPAND handled by
    	        // this instance ends as cancelled.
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

    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // Stored first so isLoadingOrExpanding reports true while the file is read.
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            Playlist playlist = null;
	            // A null or empty filename skips loading and is reported as ERROR_LOADING.
	            if (filename != null && !"".equals(filename)) {
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Cancellation is checked before the result, so a cancelled job reports
	                // CANCELLED_LOADING even if a playlist came back.
	                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The playlist is stored before the broadcast is sent, so a receiver
				        // calling getCurrentPlaylist sees the new one.
				        setCurrentPlaylist(playlist);
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_ID, playlist.id);
				        localBroadcaster.sendBroadcast(broadcastIntent);
	                } else {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Here status is what loadPlaylist left: STALE, NOT_FOUND or
	                    // ERROR_LOADING. It is still LOADING if the loader reported failure, and
	                    // FRESH if readPlaylist returned null.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        localBroadcaster.sendBroadcast(broadcastIntent);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = getCurrentPlaylist();
	            Playlist expandedPlaylist = null;
	            if (playlist != null) {
	            	String id = playlist.id;
		            // Each missing resource id defaults to 0.
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Only an empty filename switches saving off. A null filename with the flag
		            // set still reaches savePlaylist, which then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
		            	Radio87703_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		            // A cancel that arrived before building starts ends the job here, without
		            // calling AudioService or saving.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
		            } else {
		            	if (playlist != null) {
		            		Resources res = getResources();
		            		if (res != null) {
				            	// Stored in the field before adding tracks, so a cancel from
				            	// onStartCommand can stop it mid-build.
				            	playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					            if (playlistExpander != null) {
				            		String[] urls = res.getStringArray(filesResId);
					            	String[] titles = res.getStringArray(titlesResId);
					                String[] descriptions = res.getStringArray(descriptionsResId);
					                String[] trackTypes = res.getStringArray(trackTypesResId);
						            // Repeat and shuffle are carried over so the modes survive the
						            // expansion, and the folder so asset tracks still play from it.
						            playlistExpander.repeatMode = playlist.repeatMode;
						            playlistExpander.shuffleMode = playlist.shuffleMode;
						            playlistExpander.folder = playlist.folder;
						            expandedPlaylist = playlistExpander.addTracks(
						            	urls, titles, descriptions, trackTypes ).build();
					            }
		            		}
		            	}
		            }

			        // Checked before the result, so a cancel during addTracks or build reports
			        // CANCELLED_EXPANDING.
			        if (playlistExpander != null && playlistExpander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, id);
			        } else if (expandedPlaylist != null) {
			            setStatus(PlaylistStatus.EXPANDED);
				        // AudioService gets the expanded playlist before the current playlist is
				        // replaced and before the broadcast is sent.
				        AudioService.onPlaylistExpanded(expandedPlaylist);
				        if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
					        broadcastIntent.putExtra(EXTRA_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
				        }
				        // The save runs inside the same handler call. Status goes from EXPANDED to
				        // SAVING to SAVED or ERROR_SAVING, and its broadcast follows
				        // BROADCAST_PLAYLIST_EXPANDED.
				        if (saveAfterExpanding) {
				            savePlaylist(expandedPlaylist, filename);
				        }
			        } else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, id);
			        }
	            } else {
	            	// No current playlist to expand, so the error has neither a filename nor an
	            	// id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            // Saves whatever the static field holds. If it is null, savePlaylist reports
	            // ERROR_SAVING.
	            Playlist playlist = getCurrentPlaylist();
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancelling is handled in onStartCommand.
	        }
	    }
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file passes the
     * age check. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	// Stored in the field so onStartCommand and onDestroy can cancel it during load.
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load so the time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
     	        playlistLoader.load(this, filename);
                // A cancelled or failed load leaves status unchanged. The caller checks for
                // cancellation itself.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                } else {
                	long loaderAge = now - playlistLoader.timestamp;
                	// A max age of 0 or less accepts any age. Otherwise the age must lie between 0
                	// and the limit. For example, with the one-day default of 86,400,000 ms, a
                	// timestamp two hours old (7,200,000 ms) is FRESH, a 25-hour-old file is
                	// STALE, and a timestamp later than now gives a negative age and is STALE.
                	if (maxAgeMillisecs <= 0 || loaderAge >= 0L && loaderAge <= maxAgeMillisecs) {
	                	playlist = playlistLoader.readPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. SAVING is set
     * first so that onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
				} catch (IOException e) {
				    e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
				    broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
				// Returns early so the error steps below run only on failed checks.
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Sends the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	broadcastIntent.putExtra(EXTRA_ID, id);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is kept in memory and in preferences, so a component other than this service can
     * read it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	            // commit writes synchronously, so readStatus called right after this sees the new
	            // value.
	            editor.commit();
	        }
    	}
    }
    
    /**
     * Returns UNKNOWN if no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(
    			prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, not the field, so it works without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True during a SAVE and during an EXPAND, including one that saves afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
}
