/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * shared preferences, so other components can poll it through readStatus and the is… helpers. A
 * loaded or expanded playlist is kept in a static field shared across the process, and expand
 * works on whatever an earlier load or setCurrentPlaylist stored there. Cancel intents are caught
 * in onStartCommand on the main thread, before they are queued. There they set a flag and cancel
 * the live loader or builder, which onHandleIntent checks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114520_PlaylistManager extends IntentService {
    /** Current playlist */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist reuses it for writing, not only for loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder used by the expand action; kept in a field so a cancel arriving on the main thread
     * can reach it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast paths can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; onDestroy reads it to avoid cancelling a save, and
     * broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio114520_PlaylistManager() {
        super("Radio114520_PlaylistManager");
    }

    //
    // API ======================================================================
    //
    static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio114520.PlaylistManager.";

    /**
     * Lets receivers build the broadcast actions sent here, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Actions dispatched by onHandleIntent; CANCEL does its work earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The package-visible extras are also put on outgoing broadcasts so receivers can read them
     * back.
     */
    static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Creates an intent for action Load that loads the playlist from the given
     * file regardless of its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // max_age_msecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Plain static field written from the worker thread and readable anywhere in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper Ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shared_prefs = Ctx.getSharedPreferences("net.mivorio.dev278432.app444400.Radio114520.PlaylistManager", MODE_PRIVATE);
        if (shared_prefs != null && shared_prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(shared_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Each of these helpers rereads preferences rather than using the instance field, so callers
     * outside the service see the latest committed status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper Ctx) {
        PlaylistStatus status = Radio114520_PlaylistManager.readStatus(Ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper Ctx) {
        PlaylistStatus status = Radio114520_PlaylistManager.readStatus(Ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper Ctx) {
        PlaylistStatus status = Radio114520_PlaylistManager.readStatus(Ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    //
    // IMPLEMENTATION ===========================================================
    //
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so that every broadcast helper shares one instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not currently saving the playlist and playlist loader is not null
        // and is either loading or waiting then cancel it.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If playlist expander is not null and is either building or waiting
        // then cancel it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Radio114520_PlaylistManager.EXTRA_FILENAME);
            // With no extra the limit is one day; newLoadIntent always passes 0, which disables
            // the age check.
            final long maxAge = intent.getLongExtra(Radio114520_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // one day

            // The error broadcast then carries no filename extra when filename is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            final Playlist playlist = loadPlaylist(filename, maxAge);

            // If the service, the loader or the expander has been cancelled
            // then report the load as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers that call getCurrentPlaylist when the
                    // broadcast arrives see the new playlist.
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist. Receivers can then tell STALE from
                // NOT_FOUND, or see LOADING when the loader failed without throwing.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = Radio114520_PlaylistManager.getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlist_id = playlist.id;

            // A missing extra gives 0, which is not a valid resource ID, so getStringArray would
            // throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Radio114520_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes this test because "".equals(null) is false. The later save
            // then reports ERROR_SAVING instead of silently skipping.
            final boolean save_it = ((!"".equals(filename))
                    && intent.getBooleanExtra(Radio114520_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

            final Playlist new_playlist;

            // Checked before any building so that a service already cancelled does no work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
                new_playlist = null;
                return;

            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Get new playlist builder.
                    expander = new Playlist.PlaylistBuilder(
                            playlist.id,
                            playlist.name);

                    if (expander != null) {
                        // The four arrays come from resources named by the intent and are passed
                        // to addTracks in this order. Author, artwork, description, link and
                        // folder are copied so the expanded playlist keeps the source metadata.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] title_appends = res.getStringArray(titlesResId);
                        final String[] descs = res.getStringArray(descsResId);
                        final String[] types = res.getStringArray(typesResId);
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expander.folder = playlist.folder;

                        // Expand the playlist with the given files.
                        new_playlist = expander.addTracks(files
                                , title_appends
                                , descs
                                , types).build();
                    } else {
                        new_playlist = null;
                    }
                } else {
                    new_playlist = null;
                }
            } else {
                new_playlist = null;
            }

            // If expander is not null and has been cancelled
            // then intent has been cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist_id);
                return;
            }

            // Broadcast the playlist and save it if requested.
            if (new_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify audio service of playlist expanded.
                AudioService.onPlaylistExpanded(new_playlist);

                if (new_playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the source playlist, so a later SAVE writes the expanded version.
                    setCurrentPlaylist(new_playlist);
                    i.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Saving happens after the broadcast, so status moves EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (save_it)
                    savePlaylist(new_playlist, filename);
            } else {
                // Reached when getResources returned null and no playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlist_id);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current; a null playlist or filename becomes ERROR_SAVING inside
            // savePlaylist.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(Radio114520_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation already took effect in onStartCommand before this intent was queued.
            return;

        } else {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If loader is not null then cancel it.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // If expander is not null then cancel it.
                if (expander != null)
                    expander.cancel();

                // Stop this service
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Validates its input, then writes through a PlaylistLoader held in the shared loader field.
     * It sets SAVED or ERROR_SAVING and broadcasts either way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If playlist and/or filename are empty then report an error.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Get new playlist serializer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to the given file.
                    loader.save(this, filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached only when save returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(Radio114520_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Radio114520_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long max_age_msecs) {
        Playlist playlist = null;

        // Get new playlist serializer.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began. For example, start 90,000,000 and file
                // timestamp 1,000 give age 89,999,000, which exceeds a one-day limit of 86,400,000
                // and so marks the file STALE.
                final long start = System.currentTimeMillis();

                // Load the stream resources from the given file.
                loader.load(this, filename);

                // If loading was cancelled or failed then give up.
                if (loader.isCancelled() || loader.hasFailed()) {
                   // Returns null without changing status, so the caller either reports
                   // cancellation or sends NOT_LOADED with status still LOADING.
                   return playlist;
                }

                // Build the playlist unless it is older than the maximum age.
                final long age_msecs = start - loader.timestamp;
                // A negative age, meaning a timestamp later than start, is also treated as stale;
                // a stale file yields a null playlist.
                if ((max_age_msecs > 0) && (age_msecs < 0 || age_msecs > max_age_msecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Build the playlist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before the caller stores and broadcasts the
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends the name of the status field as it stands now, so callers set the error status first;
     * null filename or playlist ID extras are left out.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(Radio114520_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Radio114520_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(Radio114520_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlist_id != null)
            i.putExtra(Radio114520_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Updates both the field and preferences so that in-service checks and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Set status in shared preferences.
        SharedPreferences shared_prefs = this.getSharedPreferences("net.mivorio.dev278432.app444400.Radio114520.PlaylistManager", MODE_PRIVATE);
        if (shared_prefs != null) {
            SharedPreferences.Editor edit = shared_prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value; the "STATUS" key must match readStatus.
                edit.commit();
            }
        }
    }
}
