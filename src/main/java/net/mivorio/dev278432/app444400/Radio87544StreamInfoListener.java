/*
 * Passes the outcome of a stream info lookup for one AudioItem back to Radio87544. Results go to
 * loadTrackInfo, and two error statuses record the reported string.
 */
package net.mivorio.dev278432.app444400;

final class Radio87544StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87544 radio;
    final AudioItem item;

    Radio87544StreamInfoListener(Radio87544 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item captured at construction travels with the result, so it stays paired with the
        // lookup it began.
        radio.loadTrackInfo(item,info);
    }

    @Override
    public final void onError(String html, int status) {
        // The page's HTML is kept only for ERROR_BAD_HTML or ERROR_NO_PAGE. All other statuses
        // are ignored.
        switch (status) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
