/*
 * Passes a stream-info lookup for one item back to Radio114517. A result goes to showTrackInfo;
 * among the errors, only bad HTML and a missing page are kept, as lastMetadataUrl.
 */
package net.mivorio.dev278432.app444400;

    final class Radio114517StreamInfoListener implements StreamInfoTask.ItemListener {

	final AudioItem item;

	Radio114517StreamInfoListener(Radio114517 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastMetadataUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	final Radio114517 radio;
    }
