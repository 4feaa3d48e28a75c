package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from the item alone. Every field that a lookup would supply is blank.
 */
final class Radio121364$17 implements Runnable {
    final Radio121364 radio;
    final AudioItem item;

    Radio121364$17(Radio121364 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio121364.access$5300(radio);
        Radio121364.access$5500(radio);

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;

        Radio121364.access$5000(radio);
        radio.showTrackInfo = true;
        radio.showDialog(2);
    }
}
