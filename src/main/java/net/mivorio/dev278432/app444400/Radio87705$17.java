package net.mivorio.dev278432.app444400;

final class Radio87705$17
    implements Runnable
{

    final Radio87705 radio;
    final AudioItem item;

    Radio87705$17(Radio87705 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
