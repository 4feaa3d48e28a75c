/*
 * Does the same work as the Radio87701 stream-info listener, but for a Radio87702. A result goes
 * to showTrackInfo with the item given at construction, and some errors keep the HTML on the
 * radio.
 */
package net.mivorio.dev278432.app444400;

final class Radio87702StreamInfoListener implements StreamInfoTask.ItemListener {
	Radio87702StreamInfoListener(Radio87702 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML; other codes are ignored.
		switch (errorCode) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_NO_PAGE:
				radio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(audioItem, info);
	}

	final Radio87702 radio;
	final AudioItem audioItem;
}
