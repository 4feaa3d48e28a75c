/*
 * Forwards a StreamInfoTask lookup for one AudioItem back to Radio91776. The result reaches
 * showTrackInfo together with the captured item, and onError may store the failing string in
 * lastFailedUrl.
 */
package net.mivorio.dev278432.app444400;

final class Radio91776StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio91776 radio;
    final AudioItem item;

    Radio91776StreamInfoListener(Radio91776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Only error codes -1 and -3 record the URL as lastFailedUrl; all other codes are ignored.
     */
    @Override
    public final void onError(String trackUrl, int code) {
        // There is no default branch, so any unlisted code falls out of the switch with no effect.
        switch (code) {
            case StreamInfoTask.ERROR_NO_PAGE:
            case StreamInfoTask.ERROR_BAD_HTML: {
                this.radio.lastFailedUrl = trackUrl;
                return;
            }
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo stream) {
        this.radio.showTrackInfo(this.item, stream);
    }
}
