/*
 * Listener created per audio item that routes a stream info lookup back to Radio87565. Results go
 * to showTrackInfo, and HTML from ERROR_BAD_HTML or ERROR_NO_PAGE goes into lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87565StreamInfoListener
implements StreamInfoTask.ItemListener {
    final /* synthetic */ Radio87565 radio;
    final /* synthetic */ AudioItem item;

    Radio87565StreamInfoListener(Radio87565 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;

    }

    @Override
    public final void onError(String html, int code) {
        // Only status codes -3 and -1 keep the accompanying text. All other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
            // A later matching error overwrites the earlier HTML. Other codes leave it unchanged.
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // Forwards the stream info together with the item captured when the listener was created.
        this.radio.showTrackInfo(this.item, streaminfo);
    }
}
