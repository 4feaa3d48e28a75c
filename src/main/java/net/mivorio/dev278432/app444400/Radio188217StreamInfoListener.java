/*
 * Stream-info callback bound to one Radio188217 and one AudioItem. A StreamInfo result goes with
 * the item to showTrackInfo, and the HTML for two error codes is stored in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

/**
 * Passes stream info for one item to the activity. Errors are only recorded and nothing is shown
 * here.
 */
final class Radio188217StreamInfoListener implements StreamInfoTask.ItemListener
{
	final Radio188217 activity;
	final AudioItem item;
	
	@Override
	public void onError(String html, int error) {
		// Only error codes -3 and -1 are kept on the activity.
		switch (error) {
		case StreamInfoTask.ERROR_BAD_HTML:
		case StreamInfoTask.ERROR_NO_PAGE:
			activity.lastBadHtml = html;
			break;
		// Any other error code is ignored and leaves the earlier lastBadHtml unchanged.
		default:
			break;
		}
	}

	@Override
	public void onStreamInfo(StreamInfo si) {
		activity.showTrackInfo(item, si);
	}

	Radio188217StreamInfoListener (Radio188217 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}
}
