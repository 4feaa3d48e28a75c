/*
 * Runnable for Radio87568 used when no tags are available for an item. It clears metadataTask and
 * pendingTrackInfoItem and fills the track info fields from the item's title and description, with
 * artist, album, year and shoutcast blank. It then sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87568TrackInfoFallbackTask implements Runnable {
    final Radio87568 outer;

    final AudioItem item;

    Radio87568TrackInfoFallbackTask(Radio87568 outer_, AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void run() {
        // no track info: fall back to the audio item's own title and description
        outer.removeDialog(3);

        outer.metadataTask = null;

        // Here the pending item is cleared before the fields are filled, unlike in
        // Radio87568TrackInfoLoadCallback.
        outer.pendingTrackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are set before this and before showDialog(2).
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
