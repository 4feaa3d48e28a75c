/*
 * Receives a StreamInfoTask result for one item on behalf of the owner: success hands the item and
 * info to showTrackInfo, while failure only records HTML for two codes and shows nothing.
 */
package net.mivorio.dev278432.app444400;

final class Radio262836TrackInfoItemListener implements StreamInfoTask.ItemListener {
	final Radio262836 owner;
	final AudioItem item;
	
	Radio262836TrackInfoItemListener(Radio262836 radio262836, AudioItem audioItem) {
		owner = radio262836;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int httpStatus) {
		// Only codes -3 and -1 keep the returned HTML on the owner. All other codes are ignored.
		switch (httpStatus) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_NO_PAGE: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

}
