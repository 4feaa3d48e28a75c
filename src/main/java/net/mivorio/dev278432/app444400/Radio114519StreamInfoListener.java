package net.mivorio.dev278432.app444400;

final class Radio114519StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio114519 this$0;
    final AudioItem val$item;

    Radio114519StreamInfoListener(Radio114519 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(String errorUrl, int result) {
        // Only results -3 and -1 record the URL. Other results leave lastBadUrl unchanged.
        if (result == -3 || result == -1) {
            this$0.lastBadUrl = errorUrl;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo resolvedInfo) {
        // Passes the item captured when this listener was created along with the resolved info.
        this$0.showTrackInfo(val$item, resolvedInfo);
    }
}
