/*
 * Passes stream-info results for one AudioItem to the owning Radio87700: a result goes to
 * showTrackInfo. On an error, the text is kept in lastBadHtml only for bad-HTML or no-page errors;
 * other error codes are ignored.
 */
package net.mivorio.dev278432.app444400;

final class Radio87700TrackLoadListener implements StreamInfoTask.ItemListener
{
    Radio87700TrackLoadListener(Radio87700 radio, AudioItem item)
    {
        owner = radio;
        audioItem = item;
    }

    @Override
    public final void onError(String bad, int reason)
    {
        if (reason == StreamInfoTask.ERROR_BAD_HTML || reason == StreamInfoTask.ERROR_NO_PAGE)
        {
            owner.lastBadHtml = bad;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(audioItem, streamInfo);
    }

    private final Radio87700 owner;
    private final AudioItem audioItem;
}
