/*
 * Routes a Radio87545 stream info lookup for one AudioItem. A result goes to showTrackInfo, and
 * two error reasons store the reported string in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87545TrackStreamListener implements StreamInfoTask.ItemListener {
	
	final Radio87545 radio;
	final AudioItem item;
	
	Radio87545TrackStreamListener(final Radio87545 radio, final AudioItem item) {
		this.item = item;
		this.radio = radio;
	}

	@Override
	public final void onStreamInfo(final StreamInfo sInfo) {
		// The captured item is handed over together with the result.
		radio.showTrackInfo(item, sInfo);
	}
	
	@Override
	public final void onError(final String streamId, final int reason) {
		// Only reasons -1 and -3 record the stream id in lastBadHtml; other errors are ignored.
		switch (reason) {
		case StreamInfoTask.ERROR_NO_PAGE:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadHtml = streamId;
			break;
		}
		return;
	}

}
