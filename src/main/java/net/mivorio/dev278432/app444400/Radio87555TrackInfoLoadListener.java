/*
 * Stream info listener for Radio87555 that ties one lookup to one item. A successful result goes
 * to the screen's showTrackInfo. An error changes nothing except, for two codes, the page text
 * kept in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87555TrackInfoLoadListener implements StreamInfoTask.ItemListener {
    final Radio87555 owner;
    final AudioItem item;

    Radio87555TrackInfoLoadListener(Radio87555 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the failing text in lastBadHtml; other codes are ignored.
        switch (code) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Passes on the item that was captured when this listener was made.
        owner.showTrackInfo(item, info);
    }
}
