/*
 * Bridges a StreamInfoTask for one track to a Radio114523 screen: errors may record the failing
 * URL in lastFailedUrl, and a result is passed with the captured track to showTrackInfo.
 */
package net.mivorio.dev278432.app444400;

final class Radio114523StreamInfoListener implements StreamInfoTask.ItemListener {
  final Radio114523 radio;
  final AudioItem track;

  Radio114523StreamInfoListener(Radio114523 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onError(String url, int reason) {
    // Only reason codes -3 and -1 record the URL in lastFailedUrl; any other code leaves it
    // unchanged.
    if (reason == StreamInfoTask.ERROR_BAD_HTML || reason == StreamInfoTask.ERROR_NO_PAGE)
      this.radio.lastFailedUrl = url; 
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info) {
    this.radio.showTrackInfo(this.track, info);
  }
}
