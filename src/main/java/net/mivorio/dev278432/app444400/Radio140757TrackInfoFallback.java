/*
 * Runnable that shows an item's own title and description as track info, with every other detail
 * empty, and then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140757TrackInfoFallback implements Runnable {
    final Radio140757 activity;
    final AudioItem item;

    Radio140757TrackInfoFallback(Radio140757 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing infoTask drops the activity's reference to the finished task.
        activity.infoTask = null;
        // Runs before the fields below are assigned.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Opened last, so every track info field is already set when dialog 2 is shown.
        activity.showDialog(2);
    }
}
