/*
 * Completion callback for a track info lookup on Radio262838. It closes dialog 3, fills the
 * activity's track info fields from the TrackInfo and the AudioItem captured at construction, and
 * opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio262838TrackInfoListener implements TrackInfoCallback
{

    final Radio262838 radio;
    final AudioItem item;

    Radio262838TrackInfoListener(Radio262838 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and old track data cleared before the new fields are filled in.
        radio.removeDialog(3);
        // Clearing currentTask marks the lookup as finished.
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the popup, with blank artist, album and year so values from an
        // earlier track are not shown.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is blanked on this path in both branches, so stream figures from an
        // earlier item never show next to these tags.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        // showingTrackInfo is set before showDialog(2), which follows the scroll reset.
        radio.showDialog(2);
    }
}
