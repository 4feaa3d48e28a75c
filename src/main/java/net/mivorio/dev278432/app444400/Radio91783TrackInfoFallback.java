/*
 * A Runnable that fills the track info dialog from the AudioItem alone, with no tags. It closes
 * dialog 3 and drops the loader and pending track. It takes title and description from the item,
 * leaves every other field empty, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio91783TrackInfoFallback
    implements Runnable
{

    final Radio91783 radio91783;

    final AudioItem item;

    Radio91783TrackInfoFallback(Radio91783 radio91783, AudioItem audioitem)
    {
        this.radio91783 = radio91783;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio91783.removeDialog(3);
        radio91783.metadataLoader = null;
        radio91783.pendingTrack = null;
        radio91783.trackInfoTitle = item.title;
        radio91783.trackInfoArtist = "";
        radio91783.trackInfoAlbum = "";
        radio91783.trackInfoYear = "";
        radio91783.trackInfoShoutcast = "";
        radio91783.trackInfoDescription = item.description;
        radio91783.trackInfoScrollY = 0;
        radio91783.trackInfoShowing = true;
        radio91783.showDialog(2);
    }
}
