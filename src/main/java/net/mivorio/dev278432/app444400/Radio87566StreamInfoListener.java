/*
 * Receives the result of one stream info lookup and passes it back to Radio87566. A StreamInfo
 * goes to showTrackInfo together with the item captured at construction. An error only records its
 * message in lastBadHtml, and only for two error codes.
 */
package net.mivorio.dev278432.app444400;

// callback for station info
final class Radio87566StreamInfoListener implements StreamInfoTask.ItemListener
{
    /**
     * The item is captured when the callback is created, so results are shown for the item that
     * was requested.
     */
    final AudioItem item;
    final Radio87566 radio;

    Radio87566StreamInfoListener (Radio87566 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }

    @Override
    public final void onError (String msg, int error)
    {
        switch (error)
        {
            // keep the message only for error codes -3 and -1
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                // Only the most recent message is kept. Any other error code leaves lastBadHtml
                // and the dialogs as they were.
                radio.lastBadHtml = msg;
                break;
        }
    }

    @Override
    public final void onStreamInfo (StreamInfo si)
    {
        // Stream info is shown against the captured item, not the radio's current one.
        radio.showTrackInfo (item, si);
    }
}
