package net.mivorio.dev278432.app444400;

final class TrackInfoFallbackTask implements Runnable {
    final Radio87568 outer;

    final AudioItem item;

    TrackInfoFallbackTask(Radio87568 outer_, AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void run() {
        // no track info: fall back to the audio item's own title and description
        outer.removeDialog(3);

        outer.untidyTrackArtistTask();

        // Here the tracks view is shown before the fields are filled, unlike in
        // TrackInfoLoadCallback.
        outer.showTracksView();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields must be set before this call and before showDialog(2).
        outer.tidyTrackArtistTask();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
