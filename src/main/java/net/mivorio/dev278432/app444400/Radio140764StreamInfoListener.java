/*
 * Relays a stream-info fetch for one item to its Radio140764: a result goes to showTrackInfo with
 * that item, and two error codes store the returned HTML in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio140764StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio140764 outer;
	final AudioItem item;

	Radio140764StreamInfoListener(Radio140764 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML on the outer activity; other failures are
		// ignored.
		switch (responseCode) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_NO_PAGE:
				outer.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
}
