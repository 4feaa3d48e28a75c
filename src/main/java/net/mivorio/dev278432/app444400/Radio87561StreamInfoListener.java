/*
 * Listener for a stream-info lookup on Radio87561. Success passes the captured item and StreamInfo
 * to showTrackInfoDialog. A missing page or bad HTML stores the html in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87561StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87561 radio;
    final AudioItem item;

    Radio87561StreamInfoListener(Radio87561 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorId) {
        switch(errorId) {
        case StreamInfoTask.ERROR_NO_PAGE:
        case StreamInfoTask.ERROR_BAD_HTML:
            this.radio.lastBadHtml = html;
        // Any other errorId falls to this empty default and changes nothing.
        default:
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfoDialog(this.item, streamInfo);
    }
}
