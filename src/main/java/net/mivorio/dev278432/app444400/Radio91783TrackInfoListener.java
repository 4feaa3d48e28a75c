/*
 * Receives the tags that a MetadataTask or AssetInfoTask read for one AudioItem and shows them in
 * Radio91783's track info dialog. It clears the screen's loader and pending track, copies artist,
 * album and year from the TrackInfo, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio91783TrackInfoListener implements TrackInfoCallback
{

    final Radio91783 radio91783;

    final AudioItem item;

    Radio91783TrackInfoListener(Radio91783 radio91783, AudioItem audioitem)
    {
        this.radio91783 = radio91783;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 before filling the track fields and showing dialog 2.
        radio91783.removeDialog(3);
        // The task has delivered its result, so the screen no longer holds it as one to cancel.
        radio91783.metadataLoader = null;
        // Title and description always come from the item. Artist, album and year fall back to
        // empty strings when no info arrived.
        if (info != null)
        {
            radio91783.trackInfoTitle = item.title;
            radio91783.trackInfoArtist = info.artist;
            radio91783.trackInfoAlbum = info.album;
            radio91783.trackInfoYear = info.year;
        } else
        {
            radio91783.trackInfoTitle = item.title;
            radio91783.trackInfoArtist = "";
            radio91783.trackInfoAlbum = "";
            radio91783.trackInfoYear = "";
        }
        // A tag result carries no Shoutcast data, so that field is emptied on both paths.
        radio91783.trackInfoShoutcast = "";
        radio91783.trackInfoDescription = item.description;
        radio91783.trackInfoScrollY = 0;
        radio91783.trackInfoShowing = true;
        radio91783.pendingTrack = null;
        radio91783.showDialog(2);
    }
}
