/*
 * Runnable that opens track info dialog 2 for one item of a Radio188218 activity without any
 * lookup result. Title and description come from the item, the other fields are blanked, and the
 * pending task and item are cleared first.
 */
package net.mivorio.dev278432.app444400;

final class Radio188218TrackInfoFallback implements Runnable
{

    Radio188218TrackInfoFallback(Radio188218 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag and all fields are set before showDialog(2), so the dialog is opened with this
        // item's values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Radio188218 outer;

}
