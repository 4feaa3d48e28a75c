/*
 * Routes a StreamInfoTask lookup for one AudioItem back to Radio87710. A result goes to
 * showTrackInfo with the captured item, and onError may keep the failing string in lastFailedUrl.
 * Nothing else reaches the activity from this class.
 */
package net.mivorio.dev278432.app444400;

final class Radio87710StreamInfoCallback implements StreamInfoTask.ItemListener {
	final Radio87710 radio;
	final AudioItem item;

	/**
	 * Holds the activity and the item whose stream info was requested.
	 */
	Radio87710StreamInfoCallback(Radio87710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 record the URL; other failures are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		// remember the URL that failed with one of these codes
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastFailedUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
