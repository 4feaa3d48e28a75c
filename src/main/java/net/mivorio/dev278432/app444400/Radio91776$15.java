package net.mivorio.dev278432.app444400;

final class Radio91776$15 implements StreamInfoTask.ItemListener {
    final Radio91776 radio;
    final AudioItem item;

    Radio91776$15(Radio91776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Only totalTracks values -1 and -3 record the URL as lastFailedUrl; all other values are
     * ignored.
     */
    @Override
    public final void onFileChosen(String trackUrl, int totalTracks) {
        switch (totalTracks) {
            case -1:
            case -3: {
                this.radio.lastFailedUrl = trackUrl;
                return;
            }
        }
    }

    @Override
    public final void onPlaylistResult(StreamInfo stream) {
        this.radio.showTrackInfo(this.item, stream);
    }
}
