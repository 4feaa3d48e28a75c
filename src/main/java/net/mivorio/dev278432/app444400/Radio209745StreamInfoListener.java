package net.mivorio.dev278432.app444400;

import net.mivorio.dev278432.app444400.StreamInfoTask.ItemListener;

final class Radio209745StreamInfoListener implements ItemListener {
	final Radio209745 radio;
	final AudioItem item;

	Radio209745StreamInfoListener(Radio209745 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onError(String html, int status) {
        // Only status codes -3 and -1 store the HTML on radio; other errors are dropped.
        if (status == -3 || status == -1) radio.lastBadHtml = html;
    }

	@Override
    public final void onStreamInfo(StreamInfo si) {
        radio.fetchTrackInfo(item, si);
    }
}
