package net.mivorio.dev278432.app444400;

final class Radio87569StreamInfoCallback implements StreamInfoTask.ItemListener {
    final Radio87569 this$0;
    final AudioItem val$a;

    Radio87569StreamInfoCallback(Radio87569 paramRadio87569, AudioItem paramAudioItem) {
        this$0 = paramRadio87569;
        val$a = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only the responses with the codes -3 and -1 are kept
        if ((paramInt == -3) || (paramInt == -1)) {
            // A later response with either code overwrites the stored text.
            this$0.lastBadHtml = paramString;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo paramStreamInfo) {
        // The item captured at request time is passed on, so the info is matched to the item that
        // was asked about.
        this$0.showTrackInfo(val$a, paramStreamInfo);
    }
}
