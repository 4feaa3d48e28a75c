package net.mivorio.dev278432.app444400;

final class Radio140766$17 implements Runnable {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766$17(Radio140766 radio2, AudioItem audioitem)
    {
        super();
        outer = radio2;
        item = audioitem;
    }

    @Override
     public final void run()
    {
        // Shows the track dialog with only the item's title and description, without any lookup
        // result.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
