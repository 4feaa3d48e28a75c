package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from a lookup result. Title and description always come from the item,
 * not from trackInfo.
 */
final class Radio121364$16 implements TrackInfoCallback {
    final Radio121364 radio;
    final AudioItem item;

    Radio121364$16(Radio121364 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio121364.access$5300(radio);

        radio.trackTitle = item.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackGenre = trackInfo.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;

        Radio121364.access$5000(radio);
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        radio.showTrackInfo = true;
        Radio121364.access$5500(radio);
        radio.showDialog(2);
    }
}
