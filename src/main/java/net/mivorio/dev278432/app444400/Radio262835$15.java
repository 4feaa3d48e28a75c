package net.mivorio.dev278432.app444400;

/**
 * Stream info listener bound to one audio item.
 */
final class Radio262835$15 implements StreamInfoFetcher.ItemListener {

    final Radio262835 radio;
    final AudioItem item;

    Radio262835$15(Radio262835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onHtmlReceived(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML; others are ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio262835.access$3100(radio, item, streamInfo);
	}

}
