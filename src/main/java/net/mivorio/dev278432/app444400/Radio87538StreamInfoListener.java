/*
 * Routes a stream info lookup for one AudioItem back to Radio87538. A result goes to
 * showTrackInfo, and two error codes store the reported string in lastFailedUrl.
 */
package net.mivorio.dev278432.app444400;

final class Radio87538StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87538 radio;
    final AudioItem item;

    Radio87538StreamInfoListener(Radio87538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int protocol) {
        // Both error cases do the same thing. Any other code leaves lastFailedUrl as it was.
        switch (protocol) {
            case StreamInfoTask.ERROR_BAD_HTML:
                radio.lastFailedUrl = url;
                break;

            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastFailedUrl = url;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo res) {
        radio.showTrackInfo(item, res);
    }
}
