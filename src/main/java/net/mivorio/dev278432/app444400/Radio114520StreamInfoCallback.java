/*
 * Each instance captures the Radio114520 screen and the item the request was made for. A failed
 * request may store its error data in the screen's lastBadHtml, and a successful one goes to
 * showTrackInfo with the captured item, so the result stays paired with the item it was requested
 * for.
 */
package net.mivorio.dev278432.app444400;

/**
 * Listener for stream info about one audio item. Results are passed to the radio screen.
 */
final class Radio114520StreamInfoCallback implements StreamInfoTask.ItemListener
{
    final Radio114520 radio;
    final AudioItem item;

    Radio114520StreamInfoCallback(final Radio114520 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String errorData, final int errorCode)
    {
        // Only error codes -1 and -3 keep their error data. All other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_HTML) 
        {
            radio.lastBadHtml = errorData;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }
}
