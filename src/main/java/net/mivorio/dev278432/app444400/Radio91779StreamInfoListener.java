/*
 * Relays a StreamInfoTask lookup for one AudioItem to Radio91779. showTrackInfo gets each result
 * along with the captured item, and onError may keep the error string in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio91779StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio91779 radio;
	final AudioItem item;

	Radio91779StreamInfoListener(Radio91779 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_BAD_HTML and ERROR_NO_PAGE record the URL; any other error is ignored.
		if ((errorCode == StreamInfoTask.ERROR_BAD_HTML) || (errorCode == StreamInfoTask.ERROR_NO_PAGE)) {
			radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
