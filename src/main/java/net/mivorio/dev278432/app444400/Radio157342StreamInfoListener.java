/*
 * Stream-info callback bound to one activity and one item. A result is passed with that item to
 * showTrackInfo, and an error with an accepted code is recorded on the activity.
 */
package net.mivorio.dev278432.app444400;

/**
 * Delivers stream info results for the single item captured at construction.
 */
final class Radio157342StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342StreamInfoListener(final Radio157342 radio157342, final AudioItem item) {
        this.activity = radio157342;
        this.item = item;
    }

    @Override
    public final void onError(final String errorMessage, final int code) {
        // Only ERROR_BAD_HTML and ERROR_NO_PAGE are recorded. Any other code leaves lastBadHtml
        // unchanged.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
            // Stored as given. A later accepted error replaces it, and a success does not clear
            // it.
            this.activity.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }
}
