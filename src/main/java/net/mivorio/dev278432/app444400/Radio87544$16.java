package net.mivorio.dev278432.app444400;

final class Radio87544$16 implements TrackInfoCallback {
    final Radio87544 radio;
    final AudioItem item;

    Radio87544$16(Radio87544 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.dismissLoadingState();
        radio.trackInfoTitle = item.title;
        // Without track info the artist, album and year are blanked, so values from an earlier
        // track are not shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, because this path never has shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are filled before the display is prepared.
        radio.prepareTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showTrackInfoDialog();
        radio.showDialog(2);
    }
}
