/*
 * Runnable that shows the track info dialog for an item when no lookup result is used. It clears
 * the activity's infoTask and trackInfoItem and fills the trackInfo fields from the item's title
 * and description. It then sets trackInfoScrollY to 0 and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87703TrackInfoFallback
implements Runnable {
    final Radio87703 owner;
    final AudioItem item;

    Radio87703TrackInfoFallback(Radio87703 radio87703, AudioItem audioItem) {
        this.owner = radio87703;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the trackInfo callback, but without a lookup result, so artist, album and
        // year are always blank.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
