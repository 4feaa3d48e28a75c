/*
 * Relays a StreamInfoTask lookup for one AudioItem back to Radio91782. Each result goes to
 * loadTrackInfo together with the captured item, and onError keeps the error string in lastBadUrl
 * for two codes only.
 */
package net.mivorio.dev278432.app444400;

/**
 * Holds the activity and the item whose stream info was requested.
 */
final class Radio91782StreamInfoListener implements StreamInfoTask.ItemListener {
    final /* synthetic */ Radio91782 radio;
    final /* synthetic */ AudioItem item;

    Radio91782StreamInfoListener(Radio91782 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void onError(String message, int code) {
        // Only codes -3 and -1 update the message; all other status codes are ignored.
        if (code != StreamInfoTask.ERROR_BAD_HTML && code != StreamInfoTask.ERROR_NO_PAGE) {
            return;
        }
        this.radio.lastBadUrl = message;
    }

    @Override
    final public void onStreamInfo(StreamInfo info) {
        this.radio.loadTrackInfo(this.item, info);
    }
}
