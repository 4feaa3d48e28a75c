/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through a PlaylistLoader and checks its age. Expand rebuilds the current playlist
 * from string-array resources with a PlaylistBuilder and may then save it. Save writes the current
 * playlist to a file. The latest result is kept in the static currentPlaylist. Status changes go
 * through setStatus, which also stores them in shared preferences so the static isLoading-style
 * helpers can read progress from any ContextWrapper. Cancel requests are handled in
 * onStartCommand, ahead of the queue.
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

public class Radio262835_PlaylistManager  extends IntentService {

     /**
      * Every action and broadcast name starts with this prefix, which getActionPrefix also
      * returns.
      */
     public static final String ACTION_PREFIX =
        "net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.";
    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    /**
     * Key inside the PREFS file under which setStatus stores the PlaylistStatus enum name.
     */
    private static final String PREF_STATUS = "STATUS";
	public static final String PREFS =
		"net.mivorio.dev278432.app444400.Radio262835.PlaylistManager";


    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * static accessors; it is replaced after a successful load or expand, and expand and save read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread; savePlaylist also reuses this field for the
     * loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set by a cancel request it stays set for the rest of this instance's life, so any later
     * load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	private LocalBroadcastManager broadcastManager;

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == loadStatus(contextWrapper));
	}
    /**
     * An expansion also counts as loading, so callers see one busy state across both steps.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status);
	}
    static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status); // Expanded may save
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum name
     * with valueOf.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS,
											PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes tooOld in loadPlaylist false, so a file of any age is accepted, whereas
     * an intent without this extra falls back to the one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio262835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    public Radio262835_PlaylistManager() {
        super("Radio262835_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * earlier work is still running rather than waiting behind it; the cancel intent still goes to
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader that is writing a file while the status is SAVING is not cancelled, so a save in
     * progress can finish; a running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										86400000L);

                // A missing or empty filename ends the load at once with ERROR_LOADING, and the
                // error broadcast carries no filename.
                if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns and wins over its result, so a
                // playlist read just before a cancel is dropped and currentPlaylist keeps its old
                // value.
                if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio262835_PlaylistManager
									.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending the broadcast, so receivers can fetch the new
						// playlist with getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							Radio262835_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
							Radio262835_PlaylistManager.EXTRA_PLAYLIST_ID,
											playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
						// Broadcast message indicating playlist couldn't be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio262835_PlaylistManager
									.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed or was cancelled
						// without throwing.
						broadcastIntent.putExtra(
							Radio262835_PlaylistManager.EXTRA_STATUS,
										status.name());
						broadcastIntent.putExtra(
							Radio262835_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist loaded = currentPlaylist;
				if (null == loaded) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedId = loaded.id;

				// A missing extra gives resource id 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAfterFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires the flag and a filename that is not empty; a missing filename
				// still passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
					(!"".equals(saveAfterFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
 				} else if (loaded != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the loaded playlist's id and name, so broadcasts
						// about the expanded playlist carry the same id.
						playlistExpander = new Playlist.PlaylistBuilder(loaded.id,
																	loaded.name);
						if (playlistExpander != null) {
							String[] playlistFiles =
								resources.getStringArray(filesResId);
							String[] playlistTitles =
								resources.getStringArray(titlesResId);
							String[] playlistDescriptions =
								resources.getStringArray(descriptionsResId);
							String[] playlistTrackTypes =
								resources.getStringArray(trackTypesResId);

							// Copies the loaded playlist's metadata, so the expanded playlist
							// keeps its source, description and the folder its asset tracks
							// play from.
							playlistExpander.source = loaded.source;
							playlistExpander.description = loaded.description;
							playlistExpander.folder = loaded.folder;
							expanded = playlistExpander.addTracks(playlistFiles,
													playlistTitles,
													playlistDescriptions,
													playlistTrackTypes).build();
						}
					}
				}

                // A cancelled builder takes precedence, so the request reports CANCELLED_EXPANDING
                // even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before any broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio262835_PlaylistManager
									.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later save or expand works on the
						// expanded playlist, not the one that was loaded.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
                    // The save runs after the EXPANDED broadcast, so listeners then see SAVING
                    // followed by SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
						savePlaylist(expanded, saveAfterFilename);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load, expand or setCurrentPlaylist stored; if that is
				// null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the load was cancelled;
     * the status set here records which case occurred.
     */
    private Playlist loadPlaylist(final String filename,
										final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
			try {
                    // The time is taken before loading, so time spent reading the file does not
                    // count toward the playlist's age.
                    long now = System.currentTimeMillis();
                    playlistFile.load(Radio262835_PlaylistManager.this,
												filename);
                    final long playlistTimestamp = playlistFile.timestamp;
					if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
						// With a maxAgeMillisecs of 86400000, a timestamp two days old gives an
						// age of 172800000, which is over the limit, so the result is STALE; a
						// timestamp in the future gives a negative age, which is also treated as
						// stale.
						long ageMilliSecs = now - playlistTimestamp;
						Boolean tooOld = (maxAgeMillisecs > 0 &&
											(ageMilliSecs < 0 ||
											ageMilliSecs > maxAgeMillisecs));
						if (tooOld) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// The playlist is read only after the age check passes, so a stale
							// file is never parsed.
							loadedPlaylist = playlistFile.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(loadedPlaylist);
						}
					}
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

	/**
	 * Always includes the current status, and adds the filename and playlist id only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast to let the activity, etc. know there was an error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio262835_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio262835_PlaylistManager.EXTRA_STATUS,
								 status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
				Radio262835_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				Radio262835_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the writing loader in playlistFile lets onDestroy see it and leave it
			// running while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a broadcast to let the activity, etc. know it
					// was saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio262835_PlaylistManager
										.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio262835_PlaylistManager.EXTRA_FILENAME,
											filename);
					broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			// Broadcast message indicating playlist couldn't be saved.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Keeps the in-memory status and the stored copy together; commit writes synchronously, so the
	 * static status helpers see the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS,
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
}
