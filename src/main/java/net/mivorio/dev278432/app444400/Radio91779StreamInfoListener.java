package net.mivorio.dev278432.app444400;

final class Radio91779StreamInfoListener implements StreamInfoTask.ItemListener {
	final Radio91779 radio;
	final AudioItem item;

	Radio91779StreamInfoListener(Radio91779 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL; any other error is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
