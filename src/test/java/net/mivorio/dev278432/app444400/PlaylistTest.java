/*
 * Tests Playlist on its own. It covers building from parallel arrays, saving and loading JSON in
 * the app's private files, timestamps kept from the file, the advance rules at the end of the
 * list, and the expansion of a remote .pls entry. The stream URL points at port 1 on the loopback
 * address, and the tests only read it back. The last test runs a local HttpServer on a free port
 * so that building the playlist gets a real response to expand.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track 0 is an asset and track 1 a live stream; the arrays are parallel, one entry per track:
     * path or URL, title, description, type.
     */
    private static Playlist.PlaylistBuilder twoTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("net.mivorio.dev278432.app444400.Radio87703", "Radio");
        builder.folder = "Radio87703/radio_playlist_444400_278432_87703";
        return builder.addTracks(new String[]{"station_ident.mp3", "http://127.0.0.1:1/live"},
                new String[]{"Ident", "Live"}, new String[]{"The ident", "The stream"}, new String[]{"asset", "stream"});
    }

    @Test
    public void buildsOneTrackPerArrayEntry() {
        Playlist playlist = twoTracks().build();
        assertEquals(2, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Ident", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals("http://127.0.0.1:1/live", playlist.getUri(1));
        // A new playlist has no current track until one is set.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsWithTheSameTracks() throws Exception {
        Playlist playlist = twoTracks().build();
        playlist.setCurrentIndex(1);
        // Saves with current index 1 so the load can show that the index survived.
        new Playlist.PlaylistLoader(playlist).save(context, "Radio87703_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and sets the timestamp; readPlaylist then builds the Playlist from
        // what was read.
        loader.load(context, "Radio87703_playlist.json");
        Playlist loaded = loader.readPlaylist(context);
        assertEquals(2, loaded.size());
        assertTrue(loaded.getItem(0).isSameAs(playlist.getItem(0)));
        assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));
        assertEquals("The stream", loaded.getItem(1).description);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        // A fresh save stamps the current time, so the timestamp must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void fileSavedTwoDaysAgoLoadsWithItsOldTimestamp() throws Exception {
        // 86400000 ms is one day, so this is 48 hours back.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        OutputStream out = context.openFileOutput("Old_playlist.json", Context.MODE_PRIVATE);
        // A hand-written file in the saved format with an empty item list; load must keep its
        // timestamp as written.
        out.write(("{\"version\":1,\"timestamp\":" + twoDaysAgo + ",\"id\":\"x\",\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[]}").getBytes("UTF-8"));
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        long now = System.currentTimeMillis();
        loader.load(context, "Old_playlist.json");
        // Being more than a day old proves that load took the file's timestamp rather than the
        // load time.
        assertTrue(now - loader.timestamp > 86400000L);
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "Missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void endOfLastTrackStopsUnlessRepeating() {
        Playlist playlist = twoTracks().build();
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void remotePlaylistEntryExpandsIntoItsStreams() throws Exception {
        // Port 0 asks the system for a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // Two entries, only the first with a title; NumberOfEntries matches the two File
            // lines.
            byte[] body = "[playlist]\nFile1=http://127.0.0.1:1/a\nTitle1=A\nFile2=http://127.0.0.1:1/b\nNumberOfEntries=2\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls";
            // A single entry of type playlist, which build expands into the streams the server
            // lists.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{""}, new String[]{"playlist"}).build();
            assertEquals(2, playlist.size());
            assertEquals("http://127.0.0.1:1/b", playlist.getUri(1));
            // Expanded entries are typed as live streams.
            assertTrue(playlist.getItem(0).type.isLiveStream());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
