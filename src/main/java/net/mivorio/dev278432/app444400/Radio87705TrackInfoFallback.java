/*
 * Runnable that opens track info dialog 2 for an item without lookup data. It drops the activity's
 * metadataTask and fills title and description from the item. Artist, album, year and shoutcast
 * are blanked, and trackInfoScrollY is set to 0.
 */
package net.mivorio.dev278432.app444400;

final class Radio87705TrackInfoFallback
    implements Runnable
{

    final Radio87705 radio;
    final AudioItem item;

    Radio87705TrackInfoFallback(Radio87705 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.metadataTask = null;
        // Unlike the TrackInfoCallback path, pendingTrackItem is cleared before the fields are set.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
