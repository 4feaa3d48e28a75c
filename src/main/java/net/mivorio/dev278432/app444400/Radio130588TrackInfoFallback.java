/*
 * Runnable that shows the track-info dialog for an item using only the item's own title and
 * description, with every other detail left blank.
 */
package net.mivorio.dev278432.app444400;

final class Radio130588TrackInfoFallback
    implements Runnable
{

    final Radio130588 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished before dialog 2 is
        // shown.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio130588TrackInfoFallback(Radio130588 radio130588, AudioItem audioitem)
    {
        radio = radio130588;
        item = audioitem;
    }
}
