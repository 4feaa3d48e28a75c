package net.mivorio.dev278432.app444400;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio87555 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio87555 r, AudioItem a) {
        owner = r;
        item = a;
    }

    @Override
    public final void run() {
        // Shows only the title and description. Unlike TrackInfoReadyCallback, the view is reset
        // before the fields are filled.
        owner.removeDialog(3);
        owner.initTrackInfo();
        owner.resetTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
