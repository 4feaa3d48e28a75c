/*
 * Callback for a StreamInfoTask lookup started by Radio87705 for one AudioItem. A successful
 * lookup forwards the StreamInfo and the captured item to showTrackInfo, while failures are sorted
 * by code in onError.
 */
package net.mivorio.dev278432.app444400;

final class Radio87705StreamInfoListener
    implements StreamInfoTask.ItemListener
{

    final Radio87705 radio;
    final AudioItem item;

    Radio87705StreamInfoListener(Radio87705 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    /**
     * Only ERROR_BAD_HTML and ERROR_NO_PAGE record the HTML; ERROR_IO and any other code are
     * ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        // ERROR_IO shares the default branch, so an I/O failure is dropped with no effect.
        case StreamInfoTask.ERROR_IO: 
        default:
            return;

        case StreamInfoTask.ERROR_BAD_HTML: 
        case StreamInfoTask.ERROR_NO_PAGE: 
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }
}
