package net.mivorio.dev278432.app444400;

/**
 * Shows the item's own title and description with no lookup. The other metadata stays blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  final Radio157340 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio157340 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // Runs before showingTrackInfo is set below, so the buttons are updated while that flag still
    // holds its earlier value.
    this.radio.updateTrackButtons();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.updateTrackViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
