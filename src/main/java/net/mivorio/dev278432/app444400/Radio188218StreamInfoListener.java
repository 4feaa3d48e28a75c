/*
 * Receives the outcome of a stream info lookup for one audio item on behalf of a Radio188218
 * activity. Errors marked ERROR_BAD_HTML or ERROR_NO_PAGE store the returned HTML on the activity,
 * and a successful result goes to loadAndDisplayTrackInfo together with the item fixed at
 * construction.
 */
package net.mivorio.dev278432.app444400;

final class Radio188218StreamInfoListener implements StreamInfoTask.ItemListener
{
    Radio188218StreamInfoListener(Radio188218 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int scratchError)
    {
        // Only error codes -3 and -1 store the returned HTML on the activity. Other codes leave
        // lastBadHtml unchanged.
        if(scratchError == StreamInfoTask.ERROR_BAD_HTML || scratchError == StreamInfoTask.ERROR_NO_PAGE)
        {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer.loadAndDisplayTrackInfo(item, streamInfo);
    }

    final Radio188218 outer;
    final AudioItem item;
}
