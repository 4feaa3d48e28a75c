package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio87547       radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio87547 radio,
                                   final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio87547.access$5300(radio);
        radio.trackInfoTitle = item.title;

        // Every field is assigned on both paths, so no artist, album or year from a previously
        // shown track remains when trackInfo is null.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always cleared for these items, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87547.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio87547.access$5500(radio);
        radio.showDialog(2);
    }
}
