/*
 * Fetches the status page on an AsyncTask worker and reports on the UI thread. doInBackground
 * builds the page URL, reads the body as UTF-8 and parses it with StreamInfo.parse, recording in
 * error which step failed. onPostExecute turns a null result into onError followed by
 * onStreamInfo(null). The url and error fields carry data from the background step to that
 * callback.
 */
package net.mivorio.dev278432.app444400;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page 7.html from a live stream's server (the host and port of the stream's
 * URL) and hands its StreamInfo to the listener. On failure the listener gets onError with the
 * stream's URL and an error code, then onStreamInfo(null).
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    /** The server has no status page (no HTTP 200, or no URL to ask). */
    static final int ERROR_NO_PAGE = -1;
    /** The page could not be read; asking again later may work. */
    static final int ERROR_IO = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_HTML = -3;

    interface ItemListener
    {
        void onError(String url, int code);

        /** info is null after an error. */
        void onStreamInfo(StreamInfo info);
    }

    /**
     * Ten seconds each for connecting and for reading; a timeout is an IOException, so a silent
     * server ends as ERROR_IO.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
    private static final String USER_AGENT = "Mozilla/5.0";

    private final ItemListener listener;
    private String url;
    private int error;

    StreamInfoTask(ItemListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            // Resolving the absolute path "/7.html" against the stream URL keeps scheme, host and
            // port and replaces path and query. For example, a stream on port 8000 with path /live
            // and a query is asked for /7.html on that same port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
                if (info == null)
                {
                    error = ERROR_BAD_HTML;
                }
                return info;
            }
            finally
            {
                // Runs on every way out of the inner try, including both returns.
                connection.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            // A URL the parser rejects, such as one with an unknown scheme, counts as no page
            // rather than an I/O failure. This catch must precede the IOException one, since
            // MalformedURLException is a subclass.
            error = ERROR_NO_PAGE;
        }
        catch (IOException e)
        {
            error = ERROR_IO;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        // Every null return has set error, so onError never receives 0; onStreamInfo follows in
        // both cases.
        if (info == null)
        {
            listener.onError(url, error);
        }
        listener.onStreamInfo(info);
    }
}
