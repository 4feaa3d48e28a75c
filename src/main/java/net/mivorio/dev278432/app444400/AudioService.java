/*
 * Holds one MediaPlayer at a time and the playlist a screen handed over, and runs playback as a
 * four-state machine. play builds a new player and prepares it asynchronously; onPrepared starts
 * it; onCompletion advances the playlist and plays the next index; stop or an error releases it.
 * Commands arrive as start intents, and queries and playlist changes come through the binder. Each
 * state change is copied to the playlist and broadcast, and a main-thread Handler sends the
 * position every second while playing. PlaylistManagers reach the running instance through a
 * static weak reference, and their hand-overs are posted to the main thread.
 */
package net.mivorio.dev278432.app444400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's items for the station screens. The screens bind it, hand it their playlist
 * with setPlaylist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports
 * through local broadcasts (state, position, now-playing text, track change, errors) and keeps a
 * foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped has no player; Preparing waits for onPrepared; Playing sends position ticks; Paused
     * keeps the prepared player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.mivorio.dev278432.app444400.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Handled like PAUSE, because pause already does nothing unless a track is playing.
     */
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    /**
     * Unlike PLAY, this only resumes when the paused item matches the one in the intent, and it
     * never starts a track.
     */
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final long POSITION_INTERVAL_MS = 1000;

    /**
     * The running instance, for the PlaylistManagers' hooks.
     */
    private static volatile WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * Set by the screens before each command (3 for the radio screens); sent back with each state
     * change.
     */
    public int playerType;

    /**
     * Bound to the main looper, so position ticks and handed-over playlists run on the same thread
     * as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private volatile Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    /**
     * A PLAY for a playlist the service doesn't hold waits for that playlist to be loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, or the first when it has none.
     */
    private int pendingIndex;
    /**
     * Opens the station screen of the playing track's playlist from the notification.
     */
    private PendingIntent screenIntent;

    /**
     * Reposts itself every second until removed; pause and releasePlayer remove it, and resume
     * starts it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcast(intent);
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Each new instance overwrites this; onDestroy clears it only while it still points to
        // that instance.
        runningService = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O, the channel must exist before startForeground can post a notification on it.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no command.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL is the playlist's rule for a user skip; if it leaves an invalid index,
                // play stops playback.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
        // If the process is killed, the service isn't restarted to repeat the last command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Leaves the reference alone if a newer instance has replaced it.
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * A PLAY naming another playlist than the one held (the play intent of a finished download,
     * whose screen may be gone) sends the playlist's load intent and plays once the playlist
     * manager reports it loaded. Otherwise the given track plays; a paused track asked for again,
     * or no track at all, resumes; with no paused track, the current one (or the first) starts.
     */
    private void onPlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A missing playlist id means the held playlist; a different id defers the play until that
        // playlist arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is only remembered, waiting for a manager to hand
            // that playlist over.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the deferred request, so a later hand-over of
                    // that playlist won't start playback.
                    pendingPlaylistId = null;
                }
            }
        } else if (playlist != null) {
            // Example: paused on track 2, a PLAY with index 2 (same item) or -1 resumes, while
            // index 4 starts track 4 from the beginning.
            if (state == PlaybackState.Paused && (index < 0 || (playlist.isValidIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
                resume();
            } else {
                // Math.max turns a current index of -1 into the first track.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        }
    }

    /**
     * Starts the track at index: an asset from the playlist's folder, a remote file from its
     * downloaded copy or else by URL, a live stream by URL. An index outside the playlist stops.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        // The old player is released before a new one is made, so at most one exists.
        releasePlayer();
        // The index is set before anything can fail, so a track that fails still becomes the
        // current one.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The playlist id is the class name of its station screen.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // keeping stale ones.
        screenIntent = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets: folder
                // radio and uri a.mp3 open radio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                // Offset and length pick this asset's bytes, and the descriptor may be closed once
                // setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String cachedFile = getCachedFile(currentItem);
                // streaming is true exactly when there is no downloaded copy, so live streams and
                // files not yet downloaded both play by URL.
                streaming = cachedFile == null;
                player.setDataSource(streaming ? currentItem.uri : cachedFile);
            }
            // Preparing and the track change are broadcast before preparation, so screens update
            // before the player is ready.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad data source, such as a missing asset, stops playback and broadcasts the error.
            reportError(e);
        }
    }

    /**
     * The downloaded copy of a remote file, or null while it has none. Each station's cache map is
     * registered under its state file "<station>_cache.dat"; the playlist id is the station's
     * class name.
     */
    private String getCachedFile(AudioItem item) {
        // Example: a playlist id a.b.Radio001 gives Radio001_cache.dat; an id with no dot is used
        // whole, because lastIndexOf then gives -1.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(playlist.id.substring(playlist.id.lastIndexOf('.') + 1) + "_cache.dat");
        // Needs a pinned entry whose file still exists; if that file has been deleted, the track
        // plays from the network.
        if (cacheMap != null && cacheMap.isInCache(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            return cacheMap.getPath(item.uri);
        }
        return null;
    }

    private void pause() {
        // Pausing while Preparing is ignored, so the track still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void resume() {
        // Needs a prepared player; callers reach this only from onPrepared or from the Paused
        // state.
        player.start();
        setState(PlaybackState.Playing);
        // Each resume posts the notification again with the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // post sends the first position at once, and the runnable then repeats itself.
        handler.post(positionUpdater);
    }

    /**
     * Stops and releases the player of the current track.
     */
    public void stopPlayback() {
        releasePlayer();
        // Cleared before setState, so the Stopped broadcast carries no audio item.
        currentItem = null;
        // A second stop broadcasts nothing, but still removes the notification.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
        }
        // true removes the notification as well.
        stopForeground(true);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        // Reset on every release, so isStreaming is false between tracks.
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; past the end
     * with repeat off, or when a screen has taken the playlist away, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        reportError(null);
        // Returning true marks the error as handled, so the player doesn't call onCompletion
        // afterwards.
        return true;
    }

    private void reportError(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message is built before stopPlayback clears currentItem, so it names the failing
        // track.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getNowPlayingText()));
        stopPlayback();
        // The error broadcast goes out after the Stopped state broadcast.
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied to the playlist, so anything reading the playlist sees it too.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The ad helper keeps the paused item, to resume it with PLAY_IF_PAUSED.
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Without a track the text is empty, not the no_track string that getNowPlayingText gives.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, hasTrack() ? getNowPlayingText() : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only within this process.
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(screenIntent)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only stores the reference and doesn't change what is playing; NEXT, PREVIOUS and
        // completion then use this playlist.
        this.playlist = playlist;
    }

    /**
     * Whether a playlist that its manager hands over (onPlaylistLoaded / onPlaylistExpanded)
     * starts playing its current track when nothing plays.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * The current track plays from the network, not from a file in the app or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in the current track in milliseconds, -1 while none is playing or paused.
     */
    public int getPosition() {
        // The player is queried only in these two states, never while preparing or after release.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title (its uri when it has none), or the no_track text.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An item with a null or empty title shows its uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A PlaylistManager loaded a playlist (on its worker thread).
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A PlaylistManager expanded a playlist (on its worker thread).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // With no running service the playlist is ignored; otherwise the work is posted from the
        // manager's thread to the main handler.
        final AudioService service = runningService.get();
        if (service != null && playlist != null) {
            // Posting keeps adoptPlaylist on the main thread with play and the commands, so the
            // fields it changes aren't written from the worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a playlist that its manager hands over when a deferred PLAY waits for it, or when it
     * is a new instance of the held playlist; then the current track stays current.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // A deferred PLAY takes any instance with the awaited id, even while another playlist is
        // held.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingIndex >= 0 ? pendingIndex : Math.max(newPlaylist.getCurrentIndex(), 0));
        } else if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist)) {
            // The current item is found again by indexOf, so a reordered or expanded list still
            // points at the playing track; without an item, the old index is reused.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : playlist.getCurrentIndex();
            // An index that isn't found, such as -1, leaves the new playlist with no current
            // track.
            newPlaylist.setCurrentIndex(newPlaylist.isValidIndex(index) ? index : -1);
            // Copies the live state, so the new instance agrees with the player.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
            // Auto-play starts only from Stopped, so it never interrupts a paused or playing
            // track.
            if (autoPlay && state == PlaybackState.Stopped && newPlaylist.isValidIndex(index)) {
                play(index);
            }
        }
    }
}
