/*
 * Callback that takes a track info result for one item and removes dialog 3. It copies the item's
 * title and description, plus artist, album and year from the result, into the activity and then
 * opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140757TrackInfoListener implements TrackInfoCallback {
    final Radio140757 activity;
    final AudioItem item;

    Radio140757TrackInfoListener(Radio140757 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked, which gives
        // the same fields as the fallback runnable.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank here, whether or not info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
