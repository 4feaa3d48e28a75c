/*
 * Callback for a finished track-info lookup: it copies the item's title and description, plus any
 * artist, album and year from the result, into the radio's track fields, then opens dialog 2. All
 * fields are set before showDialog(2) is called.
 */
package net.mivorio.dev278432.app444400;

final class Radio130588TrackInfoListener implements TrackInfoCallback
{
    final Radio130588 radio;
    final AudioItem item;

    Radio130588TrackInfoListener(Radio130588 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown for the track details.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The title comes from the item, not from the lookup result.
        radio.trackTitle = item.title;
        // Null track info blanks artist, album and year, so values from a previous track never
        // carry over. trackShoutcast is always cleared.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Scroll resets, so a new track's text starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
