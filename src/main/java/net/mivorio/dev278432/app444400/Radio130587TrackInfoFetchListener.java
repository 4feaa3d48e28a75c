/*
 * StreamInfoTask listener that keeps a Radio130587 screen and the item it was created for, so both
 * the error text and the parsed info reach the screen tied to the right item.
 */
package net.mivorio.dev278432.app444400;

/**
 * Receives the fetched page and the parsed stream info for an audio item.
 */
final class Radio130587TrackInfoFetchListener implements StreamInfoTask.ItemListener {
  final Radio130587 owner;
  final AudioItem item;

  Radio130587TrackInfoFetchListener(Radio130587 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Other response codes leave owner.lastHtml unchanged.
    if (responseCode == StreamInfoTask.ERROR_BAD_HTML || responseCode == StreamInfoTask.ERROR_NO_PAGE) {
      // Only results with code -3 or -1 keep the fetched text
      owner.lastHtml = html;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    // The item is passed along so the owner can apply the info to the item it was fetched for.
    owner.fetchTrackInfo(item, info);
  }
}
