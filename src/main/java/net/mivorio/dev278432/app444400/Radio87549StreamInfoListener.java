/*
 * Carries a stream info lookup result back to one Radio87549 screen. A successful lookup goes to
 * the screen's showTrackInfo together with the item captured at construction. An error reaches the
 * screen only by possibly overwriting its lastBadHtml field.
 */
package net.mivorio.dev278432.app444400;

/**
 * Forwards stream info for one item to the radio and keeps the page text for some errors.
 */
final class Radio87549StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87549 radio;
    final AudioItem item;

    Radio87549StreamInfoListener(Radio87549 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML. Other error types are ignored.
        if (errorType == StreamInfoTask.ERROR_BAD_HTML ||
                errorType == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
