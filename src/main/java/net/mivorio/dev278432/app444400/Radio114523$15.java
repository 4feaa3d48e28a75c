package net.mivorio.dev278432.app444400;

final class Radio114523$15 implements StreamInfoTask.ItemListener {
  final Radio114523 radio;
  final AudioItem track;

  Radio114523$15(Radio114523 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onFailure(String url, int reason) {
    // Only reason codes -3 and -1 record the URL in lastFailedUrl; any other code leaves it
    // unchanged.
    if (reason == -3 || reason == -1)
      this.radio.lastFailedUrl = url; 
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info) {
    Radio114523.access$3100(this.radio, this.track, info);
  }
}
