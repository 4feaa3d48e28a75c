package net.mivorio.dev278432.app444400;

/**
 * Listener for a stream info lookup. A result shows track info for the item captured when this
 * listener was created.
 */
final class Radio87556StreamInfoListener implements StreamInfoTask.ItemListener {
    final /* synthetic */ Radio87556 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87556StreamInfoListener(Radio87556 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // the response is kept only for these two error codes
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            // Falling through from -1 into default has no effect, since default does nothing.
            default:
        }
    }
}
