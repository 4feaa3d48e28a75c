/*
 * Connects a stream info lookup back to Radio87556. onStreamInfo hands the result to
 * showTrackInfo. onError writes the page text into lastBadHtml only for the bad-HTML and no-page
 * codes and leaves the field untouched otherwise. Both references are final and set once in the
 * constructor, and the listener holds no other state.
 */
package net.mivorio.dev278432.app444400;

/**
 * Listener for a stream info lookup. A result shows track info for the item captured when this
 * listener was created.
 */
final class Radio87556StreamInfoListener implements StreamInfoTask.ItemListener {
    final /* synthetic */ Radio87556 radio;
    final /* synthetic */ AudioItem item;

    Radio87556StreamInfoListener(Radio87556 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // the response is kept only for these two error codes
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                this.radio.lastBadHtml = html;
            // Falling through from -1 into default has no effect, since default does nothing.
            default:
        }
    }
}
