package net.mivorio.dev278432.app444400;

/** Updates whenever the track info has been obtained */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio130587 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(final Radio130587 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Removing the timeout first keeps it from firing after the result has already arrived.
    owner.removeDialog(3);
    owner.removeTrackInfoTimeout();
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
    owner.showTrackInfoDetail();
    owner.showingTrackInfo = true;
    // Cleared before showDialog(2).
    owner.clearTrackInfoRequest();
    owner.showDialog(2);
  }
}
