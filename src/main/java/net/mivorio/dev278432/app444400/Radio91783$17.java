package net.mivorio.dev278432.app444400;

final class Radio91783$17
    implements Runnable
{

    final Radio91783 radio91783;

    final AudioItem item;

    Radio91783$17(Radio91783 radio91783, AudioItem audioitem)
    {
        this.radio91783 = radio91783;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio91783.removeDialog(3);
        Radio91783.access$5300(radio91783);
        Radio91783.access$5500(radio91783);
        radio91783.trackInfoTitle = item.title;
        radio91783.trackInfoArtist = "";
        radio91783.trackInfoAlbum = "";
        radio91783.trackInfoYear = "";
        radio91783.trackInfoShoutcast = "";
        radio91783.trackInfoDescription = item.description;
        Radio91783.access$5000(radio91783);
        radio91783.trackInfoShowing = true;
        radio91783.showDialog(2);
    }
}
