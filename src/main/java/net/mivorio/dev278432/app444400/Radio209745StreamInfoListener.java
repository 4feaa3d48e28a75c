/*
 * Listener tied to one item that handles stream info lookups for a Radio209745 activity: the
 * bad-HTML and no-page errors leave the returned text in lastBadHtml, and a successful result is
 * handed to fetchTrackInfo with that item.
 */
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
        // Only ERROR_BAD_HTML and ERROR_NO_PAGE store the HTML on radio; other errors are dropped.
        if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_NO_PAGE) radio.lastBadHtml = html;
    }

	@Override
    public final void onStreamInfo(StreamInfo si) {
        radio.fetchTrackInfo(item, si);
    }
}
