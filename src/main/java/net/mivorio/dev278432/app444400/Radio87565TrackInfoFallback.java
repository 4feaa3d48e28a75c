/*
 * Runnable tied to one audio item that fills the Radio87565 track info fields from that item and
 * opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87565TrackInfoFallback
implements Runnable {
    final /* synthetic */ Radio87565 radio;
    final /* synthetic */ AudioItem item;

    Radio87565TrackInfoFallback(Radio87565 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;

    }

    @Override
    public final void run() {
        // Shows the same dialog as the lookup callback, but without looking anything up. Only
        // title and description come from the item, and every other field is blanked.
        this.radio.removeDialog(3);
        // trackInfoTask and trackInfoItem are nulled first, so the activity no longer holds a task
        // or pending item for this lookup.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll resets to 0 so the dialog opens at the top rather than at an earlier item's
        // offset.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
