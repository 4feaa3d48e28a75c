/*
 * Stream info listener for Radio87650 tied to one item. A StreamInfo result goes to showTrackInfo
 * with that item. An error stores its string argument in lastFailedUrl, and only for the no-page
 * and bad-HTML codes.
 */
package net.mivorio.dev278432.app444400;

final class Radio87650StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87650 activity;
    final AudioItem item;

	Radio87650StreamInfoListener(Radio87650 radio87650, AudioItem audioItem) {
		super();
		activity = radio87650;
		item = audioItem;
	}

	@Override
	public final void onError(String mediaUrl, int status) {
		// Only statuses -1 and -3 record the URL as failed; every other status is ignored.
		switch (status) {
		case StreamInfoTask.ERROR_NO_PAGE:
		case StreamInfoTask.ERROR_BAD_HTML:
    		activity.lastFailedUrl = mediaUrl;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
}
