/*
 * Drives one station screen end to end under Robolectric. Setup binds live AudioService and
 * AudioCacheService instances and opens the station by tapping its launcher row. Each test then
 * acts as a user would (taps, options items, long-press menus) and calls runStartedServices so
 * every intent the app started reaches its service before service state, shown rows or saved
 * preferences are checked. Resource names, actions and file names are derived from the station's
 * simple class name, so a subclass supplies only its class. Teardown ends the screen and services.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of one station screen RadioNNN, through the app as it joins them: the launcher opens it,
 * AudioService plays, AudioCacheService downloads, its PlaylistManager loads, expands and saves. Each station's test extends
 * this with its class; the station's first track is the asset station_ident.mp3, whose ID3 artist
 * is "Mivorio".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {

    /**
     * The package prefix used to build action names, extra keys and preference file names, e.g. P
     * + name + ".PlaylistManager" for a station's manager preferences.
     */
    private static final String P = "net.mivorio.dev278432.app444400.";

    private final Class<? extends Activity> stationClass;
    /**
     * The simple class name, e.g. "Radio87703", from which the title array, launcher title,
     * playlist file name and manager action are looked up.
     */
    private final String name;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setup from the station's <name>_track_titles array, in row order; tests compare
     * rows and dialogs against it.
     */
    protected List<String> titles;
    protected AudioService audioService;
    protected Activity station;
    protected AudioCacheService cacheService;
    /**
     * The controllers are kept so close() can end the screen and services through their lifecycle.
     */
    private ServiceController<AudioService> serviceController;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<? extends Activity> stationController;
    /**
     * The intent the launcher started, kept so a test can reopen the station exactly as launched.
     */
    private Intent launch;

    protected StationTest(Class<? extends Activity> stationClass) {
        this.stationClass = stationClass;
        this.name = stationClass.getSimpleName();
    }

    @Before
    public void openFromTheLauncher() {
        // Robolectric decodes no audio: every track plays for a second, and every asset
        // descriptor gets one name, for which the tag reader knows an artist. Tasks run at once,
        // their results on idle.
        DataSource.setFileDescriptorTransform((fd, offset) -> "station_ident.mp3");
        DataSource ident = DataSource.toDataSource("station_ident.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(ident, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        serviceController = Robolectric.buildService(AudioService.class).create();
        audioService = serviceController.get();
        // Registered before the station is built, so when the screen binds it receives this
        // instance's binder and audioService reflects what the screen asks for.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        // One binder is the default for every bind; the cache service's goes to its START intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // Resolved by name at run time: without a <name>_track_titles array, getIdentifier returns
        // 0 and getStringArray throws, so every station needs one.
        titles = Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName())));

        // The launcher lists the station under its title; tapping that row starts it.
        Dashboard000 launcher = Robolectric.buildActivity(Dashboard000.class).setup().get();
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        // Clicks each row whose item equals the title. If none matches, no activity starts and the
        // null launch intent fails setup on the next lines.
        for (int i = 0; i < launcher.getListView().getCount(); i++) {
            if (title.equals(launcher.getListView().getItemAtPosition(i))) {
                shadowOf(launcher.getListView()).performItemClick(i);
            }
        }
        launch = shadowOf(launcher).getNextStartedActivity();
        // Confirms the launcher row leads to this station's class.
        assertEquals(stationClass.getName(), launch.getComponent().getClassName());
        // Built from the launcher's own intent, so any extras the launcher put on it reach the
        // station.
        stationController = Robolectric.buildActivity(stationClass, launch).setup();
        station = stationController.get();
        // Delivers what the screen started while opening, so playback begun on open is already in
        // effect when a test starts.
        runStartedServices();
    }

    /**
     * Leaves the screen and ends the service: the support library's LocalBroadcastManager and the
     * app's statics outlive the test, and an open screen would hear the next test's broadcasts.
     */
    @After
    public void close() {
        // The screen is ended before the services, while the services it bound still exist.
        stationController.pause().stop().destroy();
        serviceController.destroy();
        cacheController.destroy();
    }

    /** Hands one intent the app started to its service, as the system would. */
    protected void run(Intent intent) throws Exception {
        // Only explicit intents are handled: the component names the service class to run.
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        if (service == AudioService.class) {
            // Sent to the one bound instance the tests inspect, not a fresh service; the start id
            // is 1 every time.
            audioService.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(service)) {
            // Other intent services get a fresh instance per intent, and it runs synchronously.
            // Intents for any other class are passed over without effect.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
        }
        // Idling lets anything the service posted to the main thread run before the caller checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void runStartedServices() {
        // Idles first, so intents the screen sends from main-thread callbacks are queued before
        // draining starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        try {
            // Loops until the queue is empty, so intents started while another is handled are run
            // as well.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                run(intent);
            }
        } catch (Exception e) {
            // Checked exceptions from run become test failures, since callers such as the @Before
            // method declare none.
            throw new AssertionError(e);
        }
    }

    protected RecyclerView list() {
        // getChildAt on this view returns only laid-out rows, so the row indexes tests use must be
        // rows on screen.
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    protected static String text(View view, int id) {
        // A missing id or a view that is not a TextView fails the test here with an exception.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The status the station's PlaylistManager keeps in its preferences. */
    protected String managerStatus() {
        // Null if the manager has stored no STATUS yet.
        return app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void listsItsTracksAndPlaysTheAssetWhenTapped() {
        // Each row's title must match the array entry at the same position.
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(list().getChildAt(i), R.id.audio_row_title));
        }
        // Opening the screen started its first track.
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        // Stop reaches the service only as a started intent, so it takes effect after
        // runStartedServices.
        station.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());

        // Tapping the first row plays the asset again, and the now-playing field then shows its
        // playlist title.
        list().getChildAt(0).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(titles.get(0), text(station.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void reopeningFromTheLauncherLeavesPausedPlaybackPaused() {
        // Pause also goes through a started intent, like stop.
        station.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());

        // A second screen from the same launch intent, as a relaunch from the launcher; opening it
        // must not resume paused playback.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(stationClass, launch).setup();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        // Ended here, since close() ends only the first screen.
        again.pause().stop().destroy();
    }

    @Test
    public void shuffleChosenFromTheMenuOutlastsARefresh() {
        // Kept to show the refresh put a new Playlist object in the service, rather than changing
        // the old one.
        Playlist shown = audioService.getPlaylist();
        // Options items are fed to onOptionsItemSelected directly. Shuffle is chosen first, so the
        // refreshed playlist must carry it over.
        station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runStartedServices();
        assertNotSame(shown, audioService.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
    }

    /** Long-presses a row and picks the entry labelled with the string label from its menu. */
    protected void choose(int row, int label) {
        // The long-press opens the row's context menu as the latest AlertDialog.
        list().getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by label text, not position. If no label matches, nothing is clicked
        // and the test fails on a later assertion.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(station.getString(label))) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Idles so the chosen entry's posted work finishes before the caller looks at its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        choose(0, R.string.audio_context_menu_track_info);

        View trackInfo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles.get(0), text(trackInfo, R.id.title_text));
        // The artist comes from the tag that setup registered for the ident, so this shows the
        // tags were read for the dialog.
        assertEquals("Mivorio", text(trackInfo, R.id.artist_text));
        // The "Getting track info" progress dialog (3) is removed.
        assertNull(shadowOf(station).getDialogById(3));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free loopback port; row 2's uri is pointed at it below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The station fetches /7.html from the stream's host; the stream path /live itself is
        // never served.
        server.createContext("/7.html", exchange -> {
            // Seven comma-separated fields: the assertions expect the sixth, 128, to appear as the
            // bitrate and the last, Night Song, in the title.
            byte[] page = "<html><body>3,1,9,100,2,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ((PlaylistAdapter) list().getAdapter()).getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            choose(2, R.string.audio_context_menu_track_info);

            View trackInfo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(text(trackInfo, R.id.title_text).contains("Night Song"));
            assertTrue(text(trackInfo, R.id.shoutcast_text).contains(station.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void aMissingSavedPlaylistIsExpandedSavedAndShownThenGoesStale() throws Exception {
        // Held to show the load replaced the shown items with new objects.
        Object shownItem = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        // An explicit intent to the station's manager class <station>_PlaylistManager, with a
        // per-station action name.
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD").setClassName(app, stationClass.getName() + "_PlaylistManager");
        // For Radio87703 this is Radio87703_playlist.json.
        load.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        // No saved playlist: the screen has the manager expand its tracks and save them.
        run(load);
        // Drains the intents the load set off, so the save has finished before STATUS is read.
        runStartedServices();
        assertEquals("SAVED", managerStatus());
        assertNotSame(shownItem, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        // The expanded list's asset still plays from the station's folder.
        list().getChildAt(0).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

        // Older than the age a load accepts, the saved playlist is stale.
        Thread.sleep(5);
        // The same LOAD intent with a maximum age of 1 ms. At least 5 ms have passed since the
        // save, so the saved file counts as stale.
        run(load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", managerStatus());
    }

    /** A loopback server whose /track.mp3 is a remote file of 5000 bytes. */
    private static HttpServer serveTrack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the 5000 zero bytes written below, so the response body
            // is complete.
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aRemoteFileDownloadedFromItsMenuPlaysFromTheCache() throws Exception {
        HttpServer server = serveTrack();
        try {
            // Row 1 is pointed at the local server by changing the item's uri in place.
            AudioItem file = ((PlaylistAdapter) list().getAdapter()).getItem(1);
            file.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            choose(1, R.string.audio_context_menu_download);
            // Delivers the download request the menu started before the cache state is read.
            runStartedServices();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(file.uri).state);

            list().getChildAt(1).performClick();
            runStartedServices();
            assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
            // Not streaming: the tap played the cached copy rather than the http uri.
            assertFalse(audioService.isStreaming());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadDeletedFromItsMenuLeavesTheCache() throws Exception {
        HttpServer server = serveTrack();
        try {
            AudioItem file = ((PlaylistAdapter) list().getAdapter()).getItem(1);
            file.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            choose(1, R.string.audio_context_menu_download);
            runStartedServices();
            // The path is taken before deletion so the same file can be checked afterwards.
            File downloaded = new File(cacheService.getCachePath(file.uri));
            assertTrue(downloaded.exists());

            choose(1, R.string.audio_context_menu_delete_download);
            runStartedServices();
            assertFalse(downloaded.exists());
            // The cache must drop both the file and its entry for the uri.
            assertFalse(cacheService.isInCache(file.uri));
        } finally {
            server.stop(0);
        }
    }
}
