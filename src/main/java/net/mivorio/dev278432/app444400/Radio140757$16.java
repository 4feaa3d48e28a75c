package net.mivorio.dev278432.app444400;

final class Radio140757$16 implements TrackInfoCallback {
    final Radio140757 activity;
    final AudioItem item;

    Radio140757$16(Radio140757 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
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
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDisplay();
        activity.showDialog(2);
    }
}
