package net.mivorio.dev278432.app444400;

final class Radio157342$16 implements TrackInfoCallback {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342$16(final Radio157342 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and location always come from the item, so they are filled even when trackInfo is
     * null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio157342.endTrackInfoRequest(this.activity);
        this.activity.dialogTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            this.activity.dialogArtist = trackInfo.artist;
            this.activity.dialogAlbum = trackInfo.album;
            this.activity.dialogYear = trackInfo.year;
        }
        else {
            this.activity.dialogArtist = "";
            this.activity.dialogAlbum = "";
            this.activity.dialogYear = "";
        }
        // No comment source exists here, so it is always cleared.
        this.activity.dialogComment = "";
        this.activity.dialogLocation = this.item.location;
        Radio157342.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Radio157342.clearTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
