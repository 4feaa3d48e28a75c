package net.mivorio.dev278432.app444400;

final class ShowTrackInfoTask implements Runnable {
    final Radio87706 radio;
    final AudioItem      item;

    ShowTrackInfoTask(Radio87706 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Called before the fields are filled, unlike TrackInfoResultCallback, which calls it
        // after refreshing.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle       = item.title;
        // Only the item's own title and description are shown; the other fields are blank.
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo     = true;
        radio.showDialog(2);
    }
}
