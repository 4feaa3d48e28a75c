/*
 * Receives the outcome of a stream-info lookup for one audio item on Radio87558. A successful
 * result starts the ShoutCast track-info parser with the captured item. Certain errors keep the
 * returned text in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87558StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio87558 radio;
	final AudioItem item;

	Radio87558StreamInfoListener(Radio87558 radio87558, AudioItem audioitem) {
		radio = radio87558;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code) {
		// Only result codes -3 and -1 store the text; all other codes are ignored.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastBadHtml = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		// Uses the item captured when this listener was created.
		radio.startShoutCastTrackInfoParser(item, streaminfo);
	}
}
