/*
 * Hands the result of a StreamInfoTask lookup for one AudioItem to Radio87706.showTrackInfo
 * together with that item. On failure, onError keeps the error string in lastBadHtml for two codes
 * only.
 */
package net.mivorio.dev278432.app444400;

final class Radio87706StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87706 radio;
    final AudioItem      item;

    Radio87706StreamInfoListener(Radio87706 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onError(
            String html,
            int      code) {
        // Only failure codes -3 and -1 record the text; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
