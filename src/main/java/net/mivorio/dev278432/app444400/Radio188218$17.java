package net.mivorio.dev278432.app444400;

final class Radio188218$17 implements Runnable
{

    Radio188218$17(Radio188218 activity, AudioItem item)
    {
        outer = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoCaller();
        outer.updateTrackInfoViews();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem val$item;
    final Radio188218 outer;

}
