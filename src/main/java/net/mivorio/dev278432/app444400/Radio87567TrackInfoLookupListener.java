/*
 * Stream info listener for Radio87567 tied to one audio item. A StreamInfo result goes with that
 * item to showTrackInfo. Selected errors store the returned text in lastBadHtml, and the latest
 * such text replaces any earlier one.
 */
package net.mivorio.dev278432.app444400;

final class Radio87567TrackInfoLookupListener implements StreamInfoTask.ItemListener {

  final Radio87567 radio;
  final AudioItem item;

  Radio87567TrackInfoLookupListener(Radio87567 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int status) {
    // Only status codes -3 and -1 keep the response body in lastBadHtml; other errors are dropped.
    if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_NO_PAGE) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }
}
