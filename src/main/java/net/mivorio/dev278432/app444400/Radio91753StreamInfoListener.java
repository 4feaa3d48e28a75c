/*
 * Relays a StreamInfoTask lookup for one AudioItem back to Radio91753. showTrackInfo gets the
 * result with the captured item, and onError may store the error string in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio91753StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio91753 radio;
    final AudioItem item;

    Radio91753StreamInfoListener(Radio91753 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
    }
    
    @Override
	public final void onError(String html, int errorType) {
		// Only error types -1 and -3 keep the html in lastBadHtml; other errors are ignored.
		switch (errorType) {
		case StreamInfoTask.ERROR_NO_PAGE:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadHtml = html;
			break;
		default: break;
		}
	}
	
    @Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
