/*
 * Receives the TrackInfoCallback result for one AudioItem on Radio87705 and turns it into the
 * contents of dialog 2. It replaces dialog 3 with dialog 2 and drops metadataTask. Artist, album
 * and year come from the result when there is one, and title and description always come from the
 * item.
 */
package net.mivorio.dev278432.app444400;

final class Radio87705TrackInfoListener
    implements TrackInfoCallback
{

    final Radio87705 radio;
    final AudioItem item;

    Radio87705TrackInfoListener(Radio87705 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is blank on this path even when a result arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag and field values are set before pendingTrackItem is cleared and showDialog(2),
        // so the dialog is built from them.
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
