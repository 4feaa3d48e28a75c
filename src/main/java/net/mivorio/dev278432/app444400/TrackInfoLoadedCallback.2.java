package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from the looked-up info and falls back to blanks when the lookup returns
 * nothing.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Radio157340 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio157340 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    // Reset first, so the fields set below are not cleared.
    this.radio.resetTrackInfo();
    this.radio.trackTitle = this.item.title;

    if (info != null)
    {
      this.radio.trackArtist = info.artist;
      this.radio.trackAlbum = info.album;
      this.radio.trackYear = info.year;
    }
    else
    {
      // A null info still shows the dialog, with the item's title and description and blank
      // metadata.
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.updateTrackViews();
    // Set before updateTrackButtons so the buttons reflect the track info being shown.
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackButtons();
    this.radio.showDialog(2);
  }
}
