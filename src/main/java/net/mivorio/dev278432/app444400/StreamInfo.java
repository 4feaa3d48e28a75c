/*
 * Holds the seven values of a stream server's status line as an immutable object. parse builds one
 * from the page text or returns null. emptyStreamInfo gives the one shared all-zero instance,
 * which callers compare by identity.
 */
package net.mivorio.dev278432.app444400;

/**
 * The status of a live stream's server, read from its SHOUTcast-style status page 7.html, whose
 * body is "cur,status,peak,max,unique,bitrate,title", maybe wrapped in HTML tags.
 */
final class StreamInfo
{
    /** Shared instance for "no data"; callers recognise it with ==. */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Not 0 while the stream's source is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    String getSongTitle()
    {
        return songTitle;
    }

    static StreamInfo emptyStreamInfo()
    {
        return EMPTY;
    }

    /**
     * Parses a status page. Tags are stripped; the title is everything after the sixth comma, so
     * it may hold commas itself. Null when the page has fewer than seven values or a number is
     * not one.
     */
    static StreamInfo parse(String html)
    {
        // Example: "<body>12,1,40,100,35,128,Band - Song, Live</body>" loses its tags, and the
        // limit of 7 keeps "Band - Song, Live" whole as values[6]. The six numbers are trimmed one
        // by one; the title is kept untrimmed.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
        {
            return null;
        }
        try
        {
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
