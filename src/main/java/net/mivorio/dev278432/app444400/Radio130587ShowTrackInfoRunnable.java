package net.mivorio.dev278432.app444400;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio130587 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(final Radio130587 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.removeTrackInfoTimeout();
    owner.clearTrackInfoRequest();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfoDetail();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
