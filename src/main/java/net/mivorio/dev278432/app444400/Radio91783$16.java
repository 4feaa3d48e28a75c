package net.mivorio.dev278432.app444400;

final class Radio91783$16 implements TrackInfoCallback
{

    final Radio91783 radio91783;

    final AudioItem item;

    Radio91783$16(Radio91783 radio91783, AudioItem audioitem)
    {
        this.radio91783 = radio91783;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 before filling the track fields and showing dialog 2.
        radio91783.removeDialog(3);
        Radio91783.access$5300(radio91783);
        // Title and description always come from the item. Artist, album and year fall back to
        // empty strings when no info arrived.
        if (info != null)
        {
            radio91783.trackInfoTitle = item.title;
            radio91783.trackInfoArtist = info.artist;
            radio91783.trackInfoAlbum = info.album;
            radio91783.trackInfoYear = info.year;
        } else
        {
            radio91783.trackInfoTitle = item.title;
            radio91783.trackInfoArtist = "";
            radio91783.trackInfoAlbum = "";
            radio91783.trackInfoYear = "";
        }
        radio91783.trackInfoShoutcast = "";
        radio91783.trackInfoDescription = item.description;
        Radio91783.access$5000(radio91783);
        radio91783.trackInfoShowing = true;
        Radio91783.access$5500(radio91783);
        radio91783.showDialog(2);
    }
}
