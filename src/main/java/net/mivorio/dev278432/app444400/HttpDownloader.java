/*
 * Opens configured GET connections, checks a response's MIME type against a list, and streams a
 * response body to a file with progress reports. A caller connects first, may check the content
 * type, then calls download. download always disconnects and deletes an unfinished file.
 * ProgressCallback is both a listener and a stop switch, because any report may return true to
 * stop the download.
 */
package net.mivorio.dev278432.app444400;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP(S) downloads for FileDownloader and the playlist expansion.
 */
public final class HttpDownloader {

    /**
     * Told about a download's progress; returning true from reportProgress stops the download.
     */
    public interface ProgressCallback {
        int getBufferSize();

        boolean reportProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection. Returns null when the uri is not an http or https URL.
     */
    public static HttpURLConnection connect(String uri, String accept, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        // Other URL schemes, such as file:, open other connection types, so the caller gets null
        // before connect has been called.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setConnectTimeout(connectTimeoutMillis);
        httpConnection.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            httpConnection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", userAgent);
        }
        httpConnection.connect();
        return httpConnection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // For example, "Text/HTML; charset=UTF-8" becomes "text/html". The listed types are
        // lowercased too, so case never matters.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptableTypes) {
            if (mimeType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress every getBufferSize() bytes and at
     * the end. A download stopped by the callback or by an error leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // getContentLength gives -1 when the server sends no length, so a callback must
                // accept an unknown total.
                callback.setTotalBytes(connection.getContentLength());
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report comes once at least getBufferSize() bytes have arrived since the
                    // last one. With a size of 65536 and full 8192-byte reads, every eighth read
                    // reports.
                    if (bytes - reported >= callback.getBufferSize()) {
                        reported = bytes;
                        stopped = callback.reportProgress(bytes);
                    }
                }
                if (!stopped) {
                    // The final report follows every read that was not stopped, so the callback
                    // always sees the total. Returning true here still counts as stopped, and the
                    // file is deleted.
                    complete = !callback.reportProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // complete is set only after the last report, so an exception anywhere, including in
            // the callback, also deletes the file.
            if (!complete) {
                file.delete();
            }
        }
    }
}
