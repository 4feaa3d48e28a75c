/*
 * Forwards a stream-info lookup for one item to Radio114518. A result goes to showShoutcastInfo;
 * an error never reaches the activity's display, and at most leaves the failing name in lastUrl.
 */
package net.mivorio.dev278432.app444400;

/**
 * Listener for stream info about one item, reporting back to radio.
 */
final class Radio114518StreamInfoListener implements StreamInfoTask.ItemListener {
    final AudioItem item;
	final /* synthetic */ Radio114518 radio;
	Radio114518StreamInfoListener(Radio114518 activity, AudioItem item) {
		radio = activity;
        this.item = item;
	}

	@Override
	public final void onError(final String filename, int streamError) {
        switch (streamError) {
            // Only codes -3 and -1 record the filename in radio.lastUrl; other codes are ignored.
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastUrl = filename;
                break;
            default:
                break;
        }
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
        // Reports for the item captured at construction, whatever the activity is showing when the
        // result arrives.
        radio.showShoutcastInfo(item, streamInfo);
	}
}
