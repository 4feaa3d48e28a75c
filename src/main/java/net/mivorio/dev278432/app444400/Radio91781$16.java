package net.mivorio.dev278432.app444400;

final class Radio91781$16 implements TrackInfoCallback
{
  final AudioItem item;
  final Radio91781    radio;

  Radio91781$16(final Radio91781 activity, final AudioItem audioitem)
  {
    radio = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Removes dialog 3 and clears old values before filling in new ones.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;

    // With no track info the artist, album and year are blank.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    // Set before updateTrackInfoMenu so the menu sees the info as shown.
    radio.showingTrackInfo = true;
    radio.updateTrackInfoMenu();
    radio.showDialog(2);
  }
}
