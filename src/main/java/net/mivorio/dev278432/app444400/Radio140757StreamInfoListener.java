/*
 * Receives the result of a stream info fetch for one item: two kinds of failure store their
 * message on the activity, and a success passes the info, together with the captured item, to the
 * activity for display.
 */
package net.mivorio.dev278432.app444400;

/**
 * Keeps the item so that the fetched stream info is shown against the item it was requested for.
 */
final class Radio140757StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio140757 activity;
    final AudioItem item;

    Radio140757StreamInfoListener(Radio140757 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        switch (code) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE: {
                // A later matching error overwrites the message stored earlier.
                activity.lastStreamMessage = message;
            }
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showStreamInfo(item, info);
    }
}
