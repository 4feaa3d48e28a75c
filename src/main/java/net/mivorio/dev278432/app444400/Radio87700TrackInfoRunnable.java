/*
 * Opens the track-info dialog for an item with no fetched details. It closes dialog 3, clears the
 * pending task, fills title and description from the AudioItem, blanks artist, album, year and
 * Shoutcast text, resets the scroll position, and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87700TrackInfoRunnable implements Runnable
{
    Radio87700TrackInfoRunnable(Radio87700 radio, AudioItem item)
    {
        owner = radio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Unlike the callback, this clears the pending item before the fields are set.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio87700 owner;
    private final AudioItem audioItem;
}
