/*
 * Tests the audio cache under Robolectric against a real HTTP server on the loopback address that
 * serves AUDIO as /track.mp3. A LocalBroadcastManager receiver records each cache broadcast as its
 * action minus the package prefix. Robolectric only records started services, so each test builds
 * a service and calls onHandleIntent itself on the test thread. It then idles the main looper so
 * posted work and broadcasts arrive. Cases cover download and delete, requests without extras,
 * saving and reloading the map, and recording a download in another cache file.
 */
package net.mivorio.dev278432.app444400;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name used here; the receiver strips it from actions.
     */
    private static final String P = "net.mivorio.dev278432.app444400.";
    /**
     * Only its length matters: the downloaded file must end up exactly this long.
     */
    private static final byte[] AUDIO = new byte[5000];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below; backlog 0 asks for the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Passing the length sends a Content-Length header, so the client knows the size up
            // front.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // An intent matches only if the filter holds all of its categories, so this matches
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the next FileDownloader request that the cache service started, as its worker would. */
    private void runDownloader() {
        // Takes the oldest recorded start out of Robolectric's queue, which must be a
        // FileDownloader request.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // The download runs synchronously here, against the local server.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Delivers what the downloader posted to the main thread, such as its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLandsInTheCacheAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Nothing is cached yet, so this starts a FileDownloader request for runDownloader to run.
        assertTrue(service.queueDownload(url));
        runDownloader();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(service.getCacheFilePath(item.fileName));
        assertEquals(AUDIO.length, file.length());
        assertTrue(broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        // Asked again, the cached track is ready and nothing keeps the download notification up.
        assertTrue(service.queueDownload(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting needs no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.deleteCache(url));
        // The delete completes asynchronously. The loop polls up to 100 times at 20 ms, about two
        // seconds, idling the main looper each time so the DELETED broadcast can land.
        for (int i = 0; i < 100 && !broadcasts.contains("AudioCache.broadcast.DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void requestsWithoutExtrasAreAnsweredByBroadcasts() {
        // A bare cancel cancels whatever runs, and reaches the worker too.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        // onStartCommand is called by hand so the cancel is seen on arrival, before onHandleIntent
        // handles the same intent as the worker would.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(cancel);
        Intent load = new Intent(context, AudioCacheLoader.class);
        // A load request without a file name extra.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
        assertTrue(broadcasts.contains("FileDownloader.broadcast.ERROR"));
        assertTrue(broadcasts.contains("AudioCacheLoader.broadcast.ERROR"));
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, map.generatePath(url));
        map.setCached(url, true);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        // The saver receives only the file name, so the map is first registered under that name.
        AudioCacheService.putCacheMap("Test_cache.dat", map);
        Intent request = new Intent(context, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Test_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        // Removing the registered map makes the loader read the file, so what comes back is a new
        // object built from disk.
        AudioCacheService.putCacheMap("Test_cache.dat", null);

        request = new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("Test_cache.dat");
        // loaded != map proves the map was rebuilt; its state and path must match what was saved.
        assertTrue(loaded != map && loaded.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
        assertEquals(map.getPath(url), loaded.getPath(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The update names Other_cache.dat, so the entry must land in that file, which a fresh map
        // then reads straight from disk.
        Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat").putExtra(P + "extra.KEY", url)
                .putExtra(P + "extra.PATH", "/cache/track.mp3");
        Robolectric.buildService(AudioCacheUpdater.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        AudioCacheMap map = new AudioCacheMap(null);
        map.load(context, "Other_cache.dat", new DefaultCancelToken());
        assertTrue(map.isInCache(url));
        assertEquals("/cache/track.mp3", map.getPath(url));
        assertTrue(broadcasts.contains("AudioCacheUpdater.broadcast.SAVED"));
    }
}
