package net.mivorio.dev278432.app444400;

final class Radio87706StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87706 radio;
    final AudioItem      item;

    Radio87706StreamInfoListener(Radio87706 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onError(
            String s,
            int      idx) {
        // Only failure codes -3 and -1 record the text; all other codes are ignored.
        if (idx == StreamInfoTask.ERROR_BAD_HTML || idx == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
