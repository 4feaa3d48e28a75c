package net.mivorio.dev278432.app444400;

/**
 * Fallback that shows only the item's title and description. All other fields are blank.
 */
final class Radio114520$17 implements Runnable
{
    final Radio114520 radio;
    final AudioItem item;

    Radio114520$17(final Radio114520 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.refreshTrackInfoDialog();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        // The flag is set before showDialog(2) so the dialog is treated as showing track info.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
