package net.mivorio.dev278432.app444400;

final class TrackInfoReadyCallback implements TrackMetadataListener {
    final Radio87555 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Radio87555 r, AudioItem a) {
        owner = r;
        item = a;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.initTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the dialog is prepared with this item's values.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }
}
