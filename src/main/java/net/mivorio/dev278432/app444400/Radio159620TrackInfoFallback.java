/*
 * Runnable that opens Radio159620's track-info dialog for one AudioItem when there is no lookup
 * result. It clears the pending task and item, fills the track-info fields from the item alone,
 * and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio159620TrackInfoFallback implements Runnable {
    final Radio159620 radio;

    final AudioItem item;

    Radio159620TrackInfoFallback(Radio159620 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the same flow as the track-info callback, but with no lookup data. Only title
        // and description come from the item.
        radio.removeDialog(3);
        // Both pending fields are cleared before the dialog is shown, so no lookup stays marked as
        // outstanding.
        radio.pendingTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // The lookup fields are blanked so values from an earlier track do not remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
