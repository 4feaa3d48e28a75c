/*
 * Bridges a stream-info lookup for one audio item back to the radio: success passes the info on
 * for display, and some failures record the playlist in lastBadUrl.
 */
package net.mivorio.dev278432.app444400;

final class Radio130588StreamInfoListener implements StreamInfoTask.ItemListener
{
    final Radio130588 radio;
    final AudioItem item;

    Radio130588StreamInfoListener(Radio130588 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Pairs the info with the item captured at construction.
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(final String playlist, final int error)
    {
        // Only codes -3 and -1 record the URL. Other errors leave lastBadUrl unchanged.
        if ((error == StreamInfoTask.ERROR_BAD_HTML) || (error == StreamInfoTask.ERROR_NO_PAGE))
            radio.lastBadUrl = playlist;
    }
}
