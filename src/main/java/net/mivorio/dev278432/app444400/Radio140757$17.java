package net.mivorio.dev278432.app444400;

final class Radio140757$17 implements Runnable {
    final Radio140757 activity;
    final AudioItem item;

    Radio140757$17(Radio140757 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        // Runs before the fields below are assigned.
        activity.prepareTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
