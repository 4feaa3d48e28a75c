/*
 * Stream info listener bound to one Radio87569 and one audio item. Results go to showTrackInfo
 * with that item. Errors are filtered so only the bad-HTML and no-page codes replace lastBadHtml,
 * and every other error is dropped without any change to the UI.
 */
package net.mivorio.dev278432.app444400;

final class Radio87569StreamInfoCallback implements StreamInfoTask.ItemListener {
    final Radio87569 radio;
    final AudioItem item;

    Radio87569StreamInfoCallback(Radio87569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only the responses with ERROR_BAD_HTML and ERROR_NO_PAGE are kept
        if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
            // A later response with either code overwrites the stored text.
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at request time is passed on, so the info is matched to the item that
        // was asked about.
        radio.showTrackInfo(item, streamInfo);
    }
}
