/*
 * Listener for a stream info lookup run on behalf of Radio87554. The result goes to showTrackInfo
 * together with the item captured at construction. Errors come back only through the screen's
 * lastBadHtml field, and only for two specific codes.
 */
package net.mivorio.dev278432.app444400;

final class Radio87554StreamInfoListener implements StreamInfoTask.ItemListener {

	final Radio87554 radio;
	final AudioItem item;

	Radio87554StreamInfoListener(final Radio87554 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String text, final int resultCode) {
		// Only ERROR_NO_PAGE and ERROR_BAD_HTML store the text in lastBadHtml; other codes are
		// ignored.
		switch (resultCode) {
			case StreamInfoTask.ERROR_NO_PAGE:
			case StreamInfoTask.ERROR_BAD_HTML:
				this.radio.lastBadHtml = text;
				break;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
