/*
 * Stream-info callback bound to one radio and one item. A result goes with that item to
 * handleStreamInfo, and certain errors store the text on the radio.
 */
package net.mivorio.dev278432.app444400;

final class Radio140765StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio140765 radio;
    final AudioItem item;

    Radio140765StreamInfoListener(Radio140765 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the returned HTML. Other codes are ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                // This is the last statement, so the shared case label needs no break.
                radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.handleStreamInfo(item, info);
    }
}
