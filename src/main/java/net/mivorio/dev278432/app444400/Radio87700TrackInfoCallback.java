/*
 * Fills the owning Radio87700's track-info fields and opens dialog 2 in place of dialog 3. It uses
 * artist, album and year from the fetched TrackInfo, or blanks when none came back, plus the
 * AudioItem's own title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87700TrackInfoCallback implements TrackInfoCallback
{
    Radio87700TrackInfoCallback(Radio87700 radio, AudioItem item)
    {
        owner = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared only after the fields are set, once the result has been used.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

    private final Radio87700 owner;
    private final AudioItem audioItem;
}
