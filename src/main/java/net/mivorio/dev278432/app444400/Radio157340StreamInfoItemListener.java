/*
 * A success forwards the captured item and the result to the radio's showTrackInfo. An error
 * stores the given string on the radio, but only for the two accepted codes.
 */
package net.mivorio.dev278432.app444400;

/**
 * Ties one stream-info request to the item it was made for, so the result is shown for that item.
 */
final class Radio157340StreamInfoItemListener implements StreamInfoTask.ItemListener {
  final Radio157340 radio;
  final AudioItem item;

  Radio157340StreamInfoItemListener(Radio157340 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int error) {
    // Only these two error codes keep the response.
    if (error != StreamInfoTask.ERROR_BAD_HTML && error != StreamInfoTask.ERROR_NO_PAGE) {
      // Any other code leaves lastBadHtml as it was.
      return;
    }
    // Kept on the radio for later use. The listener does nothing else with it.
    this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
