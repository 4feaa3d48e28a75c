/*
 * Receives the outcome of a StreamInfoTask for one audio item on behalf of a Radio114519 screen. A
 * failed fetch may record its URL in the screen's lastBadUrl, and a successful one hands the info,
 * paired with the item captured at construction, to the screen's showTrackInfo.
 */
package net.mivorio.dev278432.app444400;

final class Radio114519StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio114519 radio;
    final AudioItem item;

    Radio114519StreamInfoListener(Radio114519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String errorUrl, int result) {
        // Only results -3 and -1 record the URL. Other results leave lastBadUrl unchanged.
        if (result == StreamInfoTask.ERROR_BAD_HTML || result == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastBadUrl = errorUrl;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo resolvedInfo) {
        // Passes the item captured when this listener was created along with the resolved info.
        radio.showTrackInfo(item, resolvedInfo);
    }
}
