/*
 * Handles stream info lookups for one item of a Radio262791 activity. An error marked
 * ERROR_BAD_HTML or ERROR_NO_PAGE stores the returned text as lastBadHtml, and a successful lookup
 * goes to showStreamInfo together with the item bound at construction.
 */
package net.mivorio.dev278432.app444400;

final class Radio262791StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio262791 radio;
    final AudioItem item;

    Radio262791StreamInfoListener(final Radio262791 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only ERROR_BAD_HTML and ERROR_NO_PAGE record the HTML. Other error codes are ignored.
        if (responseCode == StreamInfoTask.ERROR_BAD_HTML || responseCode == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the stream info and the item it belongs to on to the activity.
        radio.showStreamInfo(item, streamInfo);
    }
}
