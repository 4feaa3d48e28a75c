/*
 * Routes the outcome of a StreamInfoTask back into a Radio157343 screen. A successful lookup is
 * shown through showTrackInfo, while a failure updates at most lastTrackInfoHtml and shows
 * nothing.
 */
package net.mivorio.dev278432.app444400;

/**
 * Passes stream info callbacks to Radio157343 for the radio and item captured at construction.
 */
final class Radio157343StreamInfoListener implements net.mivorio.dev278432.app444400.StreamInfoTask.ItemListener {
	final Radio157343 radio;
	final AudioItem item;
	
	Radio157343StreamInfoListener(Radio157343 radioA, AudioItem itemA) {
		radio = radioA;
		item = itemA;
	}
	
	/**
	 * The stored text replaces any value left by an earlier qualifying error.
	 */
	@Override
	public final void onError(String htmlSnippetOrUrl, int responseCode) {
		// keep the response text only for these two codes
		if (!(responseCode == StreamInfoTask.ERROR_BAD_HTML ||
			  responseCode == StreamInfoTask.ERROR_NO_PAGE)) {
			return;
		}
		// Any other code leaves the previous lastTrackInfoHtml in place.
		radio.lastTrackInfoHtml = htmlSnippetOrUrl;
	}
		
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// Passes the item captured at construction, so a late result still goes with the item that
		// was looked up.
		radio.showTrackInfo(item, streamInfo);
	}
}
