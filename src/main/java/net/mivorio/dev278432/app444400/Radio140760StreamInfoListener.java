/*
 * Listener that, for one captured item, stores the response text of two kinds of stream info
 * failure on the outer activity and passes a successful result, with that item, to showTrackInfo.
 */
package net.mivorio.dev278432.app444400;

final class Radio140760StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio140760 outer;
	final AudioItem item;

	Radio140760StreamInfoListener(Radio140760 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only remember the response for these two error codes
		if ((errorCode != StreamInfoTask.ERROR_BAD_HTML) &&
				(errorCode != StreamInfoTask.ERROR_NO_PAGE)) {
			return;
		}
		// A later matching error overwrites the text stored earlier.
		outer.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// A successful result replaces the generic track info with the stream's.
		outer.showTrackInfo(item, streamInfo);
	}
}
