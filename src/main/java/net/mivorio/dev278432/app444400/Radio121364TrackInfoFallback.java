/*
 * Runnable for a Radio121364 screen that closes dialog 3, drops infoTask and trackInfoItem so no
 * lookup stays pending, writes the track fields, resets the scroll offset, marks track info as
 * showing and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from the item alone. Every field that a lookup would supply is blank.
 */
final class Radio121364TrackInfoFallback implements Runnable {
    final Radio121364 radio;
    final AudioItem item;

    Radio121364TrackInfoFallback(Radio121364 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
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
