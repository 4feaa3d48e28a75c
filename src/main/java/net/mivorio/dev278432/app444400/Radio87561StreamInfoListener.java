package net.mivorio.dev278432.app444400;

final class Radio87561StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87561 this$0;
    final AudioItem val$item;

    Radio87561StreamInfoListener(Radio87561 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onError(String html, int errorId) {
        switch(errorId) {
        case -1:
        case -3:
            this.this$0.lastBadHtml = html;
        default:
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.this$0.showTrackInfoDialog(this.val$item, streamInfo);
    }
}
