/*
 * Runnable that shows dialog 2 on Radio87706 using only the captured item. It removes dialog 3 and
 * drops currentTask and pendingItem. It then copies the item's title and description, blanks the
 * other fields, sets trackInfoScrollY to 0 and sets showingTrackInfo before calling showDialog(2).
 */
package net.mivorio.dev278432.app444400;

final class Radio87706ShowTrackInfoTask implements Runnable {
    final Radio87706 radio;
    final AudioItem      item;

    Radio87706ShowTrackInfoTask(Radio87706 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentTask = null;
        // Cleared before the fields are filled, unlike Radio87706TrackInfoResultCallback, which
        // clears it after the scroll reset.
        radio.pendingItem = null;
        radio.trackInfoTitle       = item.title;
        // Only the item's own title and description are shown; the other fields are blank.
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY     = 0;
        radio.showingTrackInfo     = true;
        radio.showDialog(2);
    }
}
