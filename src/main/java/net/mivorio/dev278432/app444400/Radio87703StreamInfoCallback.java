/*
 * Relays one StreamInfoTask lookup back to Radio87703. A result is passed to showTrackInfo with
 * the item captured at construction, and two failure codes store the error string in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87703StreamInfoCallback
implements StreamInfoTask.ItemListener {
    final Radio87703 owner;
    /**
     * The item the lookup was started for, passed back unchanged with the result.
     */
    final AudioItem item;

    Radio87703StreamInfoCallback(Radio87703 radio87703, AudioItem audioItem) {
        this.owner = radio87703;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only ERROR_BAD_HTML and ERROR_NO_PAGE keep the message; every other error code is
        // dropped with no report.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.owner.lastBadHtml = html;
        }
    }
}
