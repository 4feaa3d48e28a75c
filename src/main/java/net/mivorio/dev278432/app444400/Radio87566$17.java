package net.mivorio.dev278432.app444400;

final class Radio87566$17 implements Runnable
{
    final AudioItem item;
    final Radio87566 radio;

    Radio87566$17 (Radio87566 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }

    @Override
    public final void run ()
    {
        radio.removeDialog (3 /*DLG_REFRESHING_TRACK_INFO*/);
        radio.hideTrackInfoProgress ();
        // Here updateRefreshProgress runs before showingTrackInfo is set, whereas in Radio87566$16
        // it runs after.
        radio.updateRefreshProgress ();

        radio.trackInfoTitle = item.title;
        // No info was fetched on this path, so only the title and description are filled in.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews ();

        radio.showingTrackInfo = true;
        radio.showDialog (2 /*DLG_TRACK_INFO*/);
    }
}
