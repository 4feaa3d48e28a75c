/*
 * Receives the outcome of a StreamInfoTask for a Radio121364 screen. onError stores the URL in the
 * screen's lastBadUrl only for ERROR_BAD_HTML and ERROR_NO_PAGE, and onStreamInfo forwards the
 * result with the captured item to showTrackInfo.
 */
package net.mivorio.dev278432.app444400;

/**
 * Stream info listener tied to one AudioItem. Error codes other than those below leave
 * lastBadUrl unchanged.
 */
final class Radio121364StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio121364 radio;
    final AudioItem item;

    Radio121364StreamInfoListener(Radio121364 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String streamUrl, int error)
    {
        // Only these error codes keep the stream URL
        switch (error)
        {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastBadUrl = streamUrl;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The item is passed along with the result, so the handler knows which item the info
        // belongs to.
        radio.showTrackInfo(item, streamInfo);
    }
}
