/*
 * Posted on a Radio114520 screen when no info can be read for an item. It closes dialog 3, drops
 * the screen's infoTask and trackInfoItem references so no lookup counts as pending, writes the
 * track info fields and opens dialog 2 scrolled to the top.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fallback that shows only the item's title and description. All other fields are blank.
 */
final class Radio114520AssetErrorRunnable implements Runnable
{
    final Radio114520 radio;
    final AudioItem item;

    Radio114520AssetErrorRunnable(final Radio114520 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so the dialog is treated as showing track info.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
