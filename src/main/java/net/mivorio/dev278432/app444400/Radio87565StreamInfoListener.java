package net.mivorio.dev278432.app444400;

final class Radio87565StreamInfoListener
implements StreamInfoTask.ItemListener {
    final /* synthetic */ Radio87565 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87565StreamInfoListener(Radio87565 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        this.val$item = audioitem;

    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 keep the accompanying text. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // Forwards the stream info together with the item captured when the listener was created.
        this.this$0.showTrackInfo(this.val$item, streaminfo);
    }
}
