package net.mivorio.dev278432.app444400;

final class EmptyTrackInfoRunnable implements Runnable
{
    final Radio87547       radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(final Radio87547 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run( )
    {
        radio.removeDialog(3);
        Radio87547.access$5300(radio);
        Radio87547.access$5500(radio);
        // Sets the same fields that TrackInfoLoadedCallback sets for a null TrackInfo, so both
        // paths open dialog 2 with blank artist, album and year.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87547.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
