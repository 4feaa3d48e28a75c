/*
 * Carries a stream info lookup for one audio item back to Radio87563, passing a result with that
 * item to gotStreamInfo and keeping the HTML from two error codes in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87563StreamInfoListener implements StreamInfoTask.ItemListener {
  final Radio87563 radio;
  final AudioItem item;

  Radio87563StreamInfoListener(final Radio87563 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    // Only ERROR_BAD_HTML and ERROR_NO_PAGE record the returned HTML on the activity. All other
    // codes are dropped.
    switch (errorCode) {
        case StreamInfoTask.ERROR_BAD_HTML:
        case StreamInfoTask.ERROR_NO_PAGE:
            break;
        default:
            return;
    }
    // Overwrites any earlier value, so only the latest matching error's HTML is kept.
    this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(final StreamInfo info) {
    this.radio.gotStreamInfo(this.item, info);
  }
}
