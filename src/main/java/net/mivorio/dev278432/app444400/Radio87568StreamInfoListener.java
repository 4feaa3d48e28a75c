/*
 * Listener for one stream info request. onStreamInfo hands the captured item and the StreamInfo to
 * Radio87568.loadTrackInfo. onError records the page text only for the bad-HTML and no-page codes.
 */
package net.mivorio.dev278432.app444400;

/**
 * Passes stream info for a single audio item back to Radio87568.
 */
final class Radio87568StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio87568 outer;

    final AudioItem item;

    Radio87568StreamInfoListener(Radio87568 outer_, AudioItem item_) {
        outer = outer_;
        // Both fields are fixed at construction, so a result is always matched to the item it was
        // requested for, even if the activity has moved on to another one.
        item = item_;
    }

    @Override
    public final void onError(String html, int status){
        // only kept for the statuses -3 and -1
        if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_NO_PAGE) {
            // lastBadHtml holds only the latest such page. Other statuses leave it as it was.
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.loadTrackInfo(item, streamInfo);
    }

}
