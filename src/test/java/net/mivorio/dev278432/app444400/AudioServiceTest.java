/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, stop,
 * next and previous intents, then checks three things that must agree: the service's own state,
 * the last state broadcast sent through LocalBroadcastManager, and the playlist's current index.
 * setUp sets every fake media source to 5000 ms, builds a three-track playlist (asset, file,
 * stream), gives it to the service and starts collecting broadcasts, so each test starts from the
 * same point. After each command the main looper is idled so that posted work and broadcasts land
 * before the assertions run. playToEnd moves the looper's clock past a track's length to trigger
 * completion.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Playlist id; with the _PlaylistManager suffix it is also the class name of the component
     * started to load this playlist.
     */
    static final String STATION = "net.mivorio.dev278432.app444400.Radio87703";
    static final String FOLDER = "Radio87703/radio_playlist_444400_278432_87703";
    /**
     * Length the fake media player reports for every source; playToEnd waits 100 ms beyond it so
     * completion has surely fired.
     */
    private static final int DURATION_MS = 5000;

    private AudioService service;
    private Playlist playlist;
    /**
     * Every local broadcast the service sends, in arrival order; the receiver from setUp fills it
     * and nothing clears it, so lastBroadcastState must scan for the newest state.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Static so PlaylistAdapterTest can build the same tracks; the four arrays are parallel, one
     * entry per track (path or URL, title, description, type), giving index 0 an asset, 1 a file
     * URL and 2 a stream.
     */
    static Playlist buildPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(STATION, "Radio87703");
        builder.folder = FOLDER;
        return builder.addTracks(new String[] { "station_ident.mp3", "http://radio.example/track.mp3", "http://radio.example/live" },
                new String[] { "Ident", "Track", "Live" }, new String[] { "Station ident", "", "" },
                new String[] { "asset", "file", "stream" }).build();
    }

    @Before
    public void setUp() {
        // Returning the same info for every data source lets any track, asset or URL, prepare and
        // complete, so a failure can only come from the service itself, as in the missing-asset
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
            }
        });
        // setupService runs onCreate first; the playlist is set afterwards so the service has one
        // before any command arrives.
        service = Robolectric.setupService(AudioService.class);
        playlist = buildPlaylist();
        service.setPlaylist(playlist);
        // Listens for the three actions the service reports; CATEGORY_DEFAULT is added because a
        // filter must list every category an intent carries for that intent to match.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent, adds the track index only when it is 0 or more (callers pass -1
     * for commands that take none), starts it with start id 1 and idles the main looper so
     * playback work and broadcasts finish before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the EXTRA_STATE of the last state-change broadcast; returns null when none arrived,
     * which makes any assertState fail.
     */
    private String lastBroadcastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    /**
     * The broadcast carries the enum's name, so it is compared as a string against the getter's
     * value.
     */
    private void assertState(AudioService.PlaybackState state, int index) {
        assertEquals(state, service.getState());
        assertEquals(state.name(), lastBroadcastState());
        assertEquals(index, playlist.getCurrentIndex());
    }

    /**
     * Moves the fake clock 5100 ms, past the 5000 ms end, so completion picks the next track
     * according to the repeat mode.
     */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 100));
    }

    /**
     * Track 0 is the asset: playing it must start the service in the foreground with a
     * notification, and it must not count as streaming.
     */
    @Test
    public void playsAnAssetTrackAndReportsPlaying() {
        send(service.getPlayAction(), 0);

        assertState(AudioService.PlaybackState.Playing, 0);
        assertEquals("Ident", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Each step builds on the one before: Play after Pause resumes track 0, Next from 0 goes to 1,
     * Previous returns to 0, and Stop keeps index 0 but drops the loaded track, so position reads
     * -1.
     */
    @Test
    public void pauseStopNextAndPreviousChangeTheStateTheScreensRead() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertState(AudioService.PlaybackState.Paused, 0);

        send(service.getPlayAction(), 0);
        assertState(AudioService.PlaybackState.Playing, 0);

        send(service.getNextAction(), -1);
        assertState(AudioService.PlaybackState.Playing, 1);
        assertTrue(service.isStreaming());

        send(service.getPreviousAction(), -1);
        assertState(AudioService.PlaybackState.Playing, 0);

        send(service.getStopAction(), -1);
        assertState(AudioService.PlaybackState.Stopped, 0);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    /**
     * Each mode is set before Play so that completion uses it: ONE_TRACK replays track 1,
     * ALL_TRACKS wraps from the last track, 2, back to 0, and OFF stops after track 2.
     */
    @Test
    public void repeatAndShuffleModesTakeEffectOnNext() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertState(AudioService.PlaybackState.Playing, 1);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertState(AudioService.PlaybackState.Playing, 0);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // In order, the track after 1 is always 2; shuffled, any other track may follow.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Stops at the first Next that lands on track 0, with fifty tries as the cap.
        boolean wentBack = false;
        for (int i = 0; i < 50 && !wentBack; i++) {
            send(service.getPlayAction(), 1);
            send(service.getNextAction(), -1);
            wentBack = playlist.getCurrentIndex() == 0;
        }
        assertTrue(wentBack);
    }

    /**
     * With no playlist set, a Play that names another playlist cannot start: it starts the
     * PendingIntent's manager service and stays Stopped until onPlaylistLoaded supplies the
     * playlist, after which it plays the requested index 0.
     */
    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        service.setPlaylist(null);
        // Names the manager only by class name, because the assertion below compares just the
        // started component's class.
        Intent load = new Intent().setClassName(service, STATION + "_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, IdGenerator.next(), load, 0));
        service.onStartCommand(intent, 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(STATION + "_PlaylistManager", shadowOf(service).getNextStartedService().getComponent().getClassName());

        // Static callback, not an intent; idling afterwards lets any work it posts run before the
        // check.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertState(AudioService.PlaybackState.Playing, 0);
    }

    /**
     * Builds a playlist whose only track is an asset that is not present; Play must end Stopped,
     * and the newest broadcast must be an error rather than a state change.
     */
    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(STATION, "Radio87703");
        builder.folder = FOLDER;
        service.setPlaylist(builder.addTracks(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build());
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
