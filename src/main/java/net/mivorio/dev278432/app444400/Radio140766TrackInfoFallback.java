/*
 * Runnable that opens dialog 2 for one item without any lookup result. It removes dialog 3, drops
 * the lookup task and pending item, and resets every track field from the item or to blank.
 */
package net.mivorio.dev278432.app444400;

final class Radio140766TrackInfoFallback implements Runnable {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766TrackInfoFallback(Radio140766 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
     public final void run()
    {
        // Shows the track dialog with only the item's title and description, without any lookup
        // result.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Offset restarts at zero so the previous position does not carry over to the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
