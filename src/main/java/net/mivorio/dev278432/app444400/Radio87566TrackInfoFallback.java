/*
 * Runnable that opens the track info dialog for an item when no tags could be read. It ends the
 * lookup by clearing Radio87566's current task and pending item, then fills the info fields from
 * the item's own title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87566TrackInfoFallback implements Runnable
{
    final AudioItem item;
    final Radio87566 radio;

    Radio87566TrackInfoFallback (Radio87566 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }

    @Override
    public final void run ()
    {
        radio.removeDialog (3 /*DLG_REFRESHING_TRACK_INFO*/);
        radio.currentTask = null;
        // Here the pending item is cleared before showingTrackInfo is set, whereas in
        // Radio87566TrackInfoListener it is cleared after.
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // No info was fetched on this path, so only the title and description are filled in.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top instead of where the
        // previous track's info was left.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog (2 /*DLG_TRACK_INFO*/);
    }
}
