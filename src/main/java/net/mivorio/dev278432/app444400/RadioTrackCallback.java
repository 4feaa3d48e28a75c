/*
 * Relays a stream info lookup for one audio item to the radio screen: info goes to showTrackInfo
 * with that item, error codes -3 and -1 keep the HTML in lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev278432.app444400;

final class RadioTrackCallback implements StreamInfoTask.ItemListener {
	final Radio209739 radio;
	final AudioItem item;

	RadioTrackCallback(final Radio209739 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
