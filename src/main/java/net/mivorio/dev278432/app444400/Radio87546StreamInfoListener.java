/*
 * Reports a Radio87546 stream info lookup for one AudioItem back to the activity, either as a
 * result for showTrackInfoDialog or as an error string kept in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87546StreamInfoListener implements StreamInfoTask.ItemListener {

	private final Radio87546 radio;
	private final AudioItem item;

	Radio87546StreamInfoListener(final Radio87546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Other error codes leave lastBadHtml unchanged. Successful loads go to
		// onStreamInfo.
		if (error == StreamInfoTask.ERROR_BAD_HTML || error == StreamInfoTask.ERROR_NO_PAGE)
			this.radio.lastBadHtml = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.radio.showTrackInfoDialog(this.item, result);
	}
}
