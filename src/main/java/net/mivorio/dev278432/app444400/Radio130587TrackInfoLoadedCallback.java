/*
 * TrackInfoCallback for one Radio130587 item. When the lookup finishes it closes dialog 3 and
 * drops loadTask, writes title and description from the item and artist, album and year from the
 * result, blanks the shoutcast field, resets the scroll offset, sets showingTrackInfo, clears
 * trackInfoItem and opens dialog 2 with those fields in place.
 */
package net.mivorio.dev278432.app444400;

/** Updates whenever the track info has been obtained */
final class Radio130587TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio130587 owner;
  final AudioItem item;

  Radio130587TrackInfoLoadedCallback(final Radio130587 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Clearing the task first keeps a later state save from restarting the lookup.
    owner.removeDialog(3);
    owner.loadTask = null;
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of leaving earlier values.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Cleared before showDialog(2).
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }
}
