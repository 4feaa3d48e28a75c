/*
 * Runnable that opens the track info dialog for a Radio130587 item without any looked-up info: it
 * closes dialog 3, drops loadTask and trackInfoItem, fills title and description from the item,
 * blanks the rest and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio130587ShowTrackInfoRunnable implements Runnable {
  final Radio130587 owner;
  final AudioItem item;

  Radio130587ShowTrackInfoRunnable(final Radio130587 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.loadTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
