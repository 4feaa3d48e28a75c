package net.mivorio.dev278432.app444400;

/**
 * Records a failed URL on the activity, or passes fetched stream info to it for this item.
 */
final class Radio114524StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio114524 radio;
	final AudioItem item;
	
	Radio114524StreamInfoListener(Radio114524 activity, AudioItem track) {
		radio = activity;
		item = track;
	}
	
	@Override
	public final void onError(final String url, final int result) {
		// Only these two result codes are remembered
		if (result != StreamInfoTask.ERROR_BAD_HTML && result != StreamInfoTask.ERROR_NO_PAGE) {
			return;
		}
		// Any other result code leaves an earlier lastBadHtml in place.
		radio.lastBadHtml = url;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo( item, streamInfo);
	}
		
}
