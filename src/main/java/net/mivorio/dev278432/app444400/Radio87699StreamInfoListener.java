/*
 * Receives the result of a StreamInfoTask for the one track captured at construction. A success
 * hands that track and the parsed StreamInfo to radio.showTrackInfo. The two handled error types
 * store the failing URL in radio.lastBadUrl, and nothing else happens on error.
 */
package net.mivorio.dev278432.app444400;

/**
 * Handles stream info results for the track captured when this listener was created.
 */
final class Radio87699StreamInfoListener implements StreamInfoTask.ItemListener {
	final AudioItem currentTrack;

	final Radio87699 radio;

	Radio87699StreamInfoListener(final Radio87699 radio, final AudioItem currentTrack) {
		this.radio = radio;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(currentTrack, streamInfo);
	}

	@Override
	public final void onError(final String urlString, final int type) {
		// Only error types -3 and -1 record the URL; any other type is ignored.
		switch (type) {
			case StreamInfoTask.ERROR_BAD_HTML:
				radio.lastBadUrl = urlString;
				return;
			case StreamInfoTask.ERROR_NO_PAGE:
				radio.lastBadUrl = urlString;
				return;
		}
	}
}
