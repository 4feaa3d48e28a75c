package net.mivorio.dev278432.app444400;

final class Radio140764$15 implements StreamInfoTask.ItemListener {
	final Radio140764 outer;
	final AudioItem item;

	Radio140764$15(Radio140764 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onFailure(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML on the outer activity; other failures are
		// ignored.
		switch (responseCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio140764.access$3100(outer, item, streamInfo);
	}
}
