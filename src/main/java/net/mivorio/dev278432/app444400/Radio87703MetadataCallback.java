/*
 * Handles a track-info lookup result for one audio item on a Radio87703. It writes the title,
 * description and any artist, album and year into the owner's trackInfo fields before showing
 * dialog 2. Dialog 3 is removed and infoTask and trackInfoItem are cleared, so the owner keeps no
 * reference to this lookup's task or item.
 */
package net.mivorio.dev278432.app444400;

final class Radio87703MetadataCallback
implements TrackInfoCallback {
    final Radio87703 owner;
    final AudioItem item;

    Radio87703MetadataCallback(Radio87703 radio87703, AudioItem audioItem) {
        this.owner = radio87703;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        // The title and description come from the item on every path, even when trackInfo is null.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // Blank values replace a missing result so the previous track's artist, album and year
            // are not shown again.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        // Shown last, after every track field and showingTrackInfo are set for this item.
        this.owner.showDialog(2);
    }
}
