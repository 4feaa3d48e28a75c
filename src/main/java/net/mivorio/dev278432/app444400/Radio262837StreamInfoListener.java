/*
 * Routes the outcome of a StreamInfoTask lookup for one item to a Radio262837: stream info goes to
 * showTrackInfo with the item, and errors only keep the bad HTML for two codes, with no message to
 * the user.
 */
package net.mivorio.dev278432.app444400;

final class Radio262837StreamInfoListener implements StreamInfoTask.ItemListener
{
    final Radio262837 radio;
    final AudioItem item;
    
    Radio262837StreamInfoListener(final Radio262837 radio262837, final AudioItem item) {
        this.radio = radio262837;
        this.item = item;
    }
    
    @Override
    public final void onError(final String badHtml, final int code) {
        // Only error codes -3 and -1 record the bad HTML. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastBadHtml = badHtml;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
