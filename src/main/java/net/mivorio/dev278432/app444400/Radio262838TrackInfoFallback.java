/*
 * Runnable that opens dialog 2 on Radio262838 for one AudioItem without looked-up tags. Only the
 * item's title and description are shown, and the other track fields are blanked.
 */
package net.mivorio.dev278432.app444400;

final class Radio262838TrackInfoFallback
    implements Runnable
{

    final Radio262838 radio;
    final AudioItem item;

    Radio262838TrackInfoFallback(Radio262838 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll resets to 0 so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
