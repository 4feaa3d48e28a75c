/*
 * Stream info listener for Radio87649 tied to one audio item. A StreamInfo result is shown through
 * showTrackInfo with that item. Errors can change at most lastBadHtml, never the dialogs or
 * pendingItem.
 */
package net.mivorio.dev278432.app444400;

final class Radio87649StreamInfoListener implements StreamInfoTask.ItemListener {

	Radio87649StreamInfoListener(Radio87649 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio87649 radio;
	final AudioItem item;

	@Override
	public final void onError(String html, int resultCode) {
		// Only ERROR_BAD_HTML and ERROR_NO_PAGE store the HTML in lastBadHtml. Other codes leave
		// it unchanged.
		if ((resultCode == StreamInfoTask.ERROR_BAD_HTML) || (resultCode == StreamInfoTask.ERROR_NO_PAGE))
			this.radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
