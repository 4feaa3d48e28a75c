/*
 * Runnable that opens dialog 2 on Radio87547 for one AudioItem when no tags are available, after
 * closing dialog 3 and ending the lookup.
 */
package net.mivorio.dev278432.app444400;

final class Radio87547EmptyTrackInfoRunnable implements Runnable
{
    final Radio87547       radio;
    final AudioItem item;

    Radio87547EmptyTrackInfoRunnable(final Radio87547 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run( )
    {
        radio.removeDialog(3);
        // activeTask and pendingTrack are cleared before any field is written, so nothing treats
        // the lookup as still running.
        radio.activeTask = null;
        radio.pendingTrack = null;
        // Sets the same fields that Radio87547TrackInfoLoadedCallback sets for a null TrackInfo, so
        // both paths open dialog 2 with blank artist, album and year.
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
