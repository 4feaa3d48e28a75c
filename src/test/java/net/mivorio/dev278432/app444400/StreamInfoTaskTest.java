/*
 * Checks StreamInfo.parse on status-page bodies, then runs StreamInfoTask against a local
 * HttpServer on loopback. Each test gets a fresh server on a free port, and it is stopped
 * afterwards. run() executes the task with a listener that appends every callback to calls in
 * arrival order. It then waits for the background work and drains the main looper, so assertions
 * see every posted callback. The fetch test answers /7.html on the stream's host, and gives the
 * status page only to a Mozilla User-Agent. Its single expected StreamInfo therefore pins both the
 * path and the header the task must send.
 */
package net.mivorio.dev278432.app444400;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
// The tasks need no app; the manifest's application class is not in the build yet.
public class StreamInfoTaskTest
{
    private HttpServer server;
    /**
     * Holds the url and code for each onError and the StreamInfo (possibly null) for each
     * onStreamInfo, so one list comparison checks both the order and the count of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        // Loopback, free port; without a context every path answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer()
    {
        // A zero delay closes the server at once, without waiting for open exchanges, so a hung
        // request cannot hold the next test.
        server.stop(0);
    }

    @Test
    public void parsesTheStatusPage()
    {
        // The body holds six integers and then the title; the comma inside "Artist - Song, live"
        // survives, so only the first six commas split: 12 current, 1 online, 40 peak, 500 max, 30
        // unique, 128 bitrate.
        StreamInfo info = StreamInfo.parse("<html><body>12,1,40,500,30,128,Artist - Song, live</body></html>");
        assertEquals(Arrays.asList(12, 1, 40, 500, 30, 128, "Artist - Song, live"), Arrays.<Object>asList(info.currentListeners,
                info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
    }

    @Test
    public void rejectsAMalformedPage()
    {
        // One field that is not a number ("forty") or a body with no fields at all gives null,
        // never a partly filled info.
        assertNull(StreamInfo.parse("<html><body>12,1,forty,500,30,128,Song</body></html>"));
        assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
    }

    @Test
    public void fetchesTheStatusPageOfTheStreamsServer() throws Exception
    {
        server.createContext("/7.html", exchange ->
        {
            // Like a SHOUTcast server: the page only for a browser, the stream for anything else.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // The length passed to sendResponseHeaders is the byte count, so the client reads
            // exactly this body.
            byte[] body = (browser ? "<html><body>3,1,9,100,5,64,Morning Show</body></html>" : "ID3 audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        run(streamUrl());
        StreamInfo info = (StreamInfo) calls.get(0);
        assertEquals(Arrays.asList(1, 3, 5, 64, "Morning Show"),
                Arrays.<Object>asList(calls.size(), info.currentListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
    }

    @Test
    public void reportsAMissingPageThenNoInfo() throws Exception
    {
        run(streamUrl());
        // The server has no context, so /7.html answers 404: the listener gets the stream URL with
        // ERROR_NO_PAGE, then onStreamInfo(null), in that order.
        assertEquals(Arrays.asList(streamUrl(), StreamInfoTask.ERROR_NO_PAGE, null), calls);
    }

    private String streamUrl()
    {
        // Only the host and port matter; the test expects the task to swap the /stream path for
        // /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void run(String url) throws Exception
    {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener()
        {
            @Override
            public void onError(String url, int code)
            {
                calls.add(url);
                calls.add(code);
            }

            @Override
            public void onStreamInfo(StreamInfo info)
            {
                calls.add(info);
            }
        });
        // The task runs on a real background thread; its result is then posted to the main looper.
        task.execute(url).get(10, TimeUnit.SECONDS);
        // Without idling, the callbacks stay queued on the main looper and calls would still be
        // empty.
        shadowOf(getMainLooper()).idle();
    }
}
