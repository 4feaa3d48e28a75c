/*
 * Receives the result of a StreamInfoTask for one AudioItem: stream info goes with that item to
 * radio.showTrackInfo, and the text of an error with code -3 or -1 is stored in radio.lastBadHtml,
 * while other codes are ignored.
 */
package net.mivorio.dev278432.app444400;

// ----------------------------------------------------------------------------------------------------------
// StreamInfoTask.ItemListener
//
final class PlaylistSelectionListener implements StreamInfoTask.ItemListener {
	final Radio87552 radio;
	final AudioItem item;
	PlaylistSelectionListener(Radio87552 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public final void onError(String result, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;
		}
	}
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
