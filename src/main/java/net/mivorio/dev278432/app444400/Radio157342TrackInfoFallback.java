package net.mivorio.dev278432.app444400;

/**
 * Same result as the track info callback with null info, except the request is cleared before the
 * fields are set.
 */
final class Radio157342$17 implements Runnable {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342$17(final Radio157342 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio157342.endTrackInfoRequest(this.activity);
        Radio157342.clearTrackInfoRequest(this.activity);
        this.activity.dialogTitle = this.item.title;
        // Only title and location are known here. The other fields are blanked so values from an
        // earlier item do not show.
        this.activity.dialogArtist = "";
        this.activity.dialogAlbum = "";
        this.activity.dialogYear = "";
        this.activity.dialogComment = "";
        this.activity.dialogLocation = this.item.location;
        Radio157342.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
