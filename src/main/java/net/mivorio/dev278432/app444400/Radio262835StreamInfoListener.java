/*
 * Forwards stream info lookups for one item to a Radio262835 activity. Errors with ERROR_BAD_HTML
 * or ERROR_NO_PAGE record the returned text in lastBadHtml, and a successful result goes to
 * showTrackInfo together with the item.
 */
package net.mivorio.dev278432.app444400;

/**
 * Stream info listener bound to one audio item.
 */
final class Radio262835StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio262835 radio;
    final AudioItem item;

    Radio262835StreamInfoListener(Radio262835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML; others are ignored.
		if (responseCode == StreamInfoTask.ERROR_BAD_HTML || responseCode == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

}
