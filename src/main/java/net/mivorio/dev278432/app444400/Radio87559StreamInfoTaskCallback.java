/*
 * Listener for a stream-info lookup on Radio87559 for one item. A successful StreamInfo goes to
 * radio.showTrackInfo together with that item. Page errors keep the failing content in
 * radio.lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87559StreamInfoTaskCallback implements StreamInfoTask.ItemListener {

    final Radio87559 radio;
    final AudioItem item;

    Radio87559StreamInfoTaskCallback(Radio87559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String content, int res) {
        // Only result codes -3 and -1 store the content in lastBadHtml; other codes are ignored.
        switch (res) {
            // Both codes share one assignment through fall-through.
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastBadHtml = content;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Uses the item captured when this listener was created.
        radio.showTrackInfo(item, info);
    }
}
