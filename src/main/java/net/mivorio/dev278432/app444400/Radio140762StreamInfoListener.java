/*
 * Forwards a stream info task's outcome for one captured item to a Radio140762. A result goes to
 * onTrackInfoLoaded together with that item, and an error can at most update the activity's
 * lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

/**
 * Receives stream info for one captured item and hands it to the activity.
 */
final class Radio140762StreamInfoListener implements net.mivorio.dev278432.app444400.StreamInfoTask.ItemListener {
    final AudioItem item;
    final Radio140762 radio;

    Radio140762StreamInfoListener(Radio140762 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
      // Only ERROR_BAD_HTML and ERROR_NO_PAGE keep the returned HTML; other codes leave
      // lastBadHtml as it was.
      if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_NO_PAGE) {
        // Each matching error overwrites the previous value, so only the latest page is kept.
        this.radio.lastBadHtml = html;
      }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
      // The captured item tells the activity which entry this info belongs to.
      this.radio.onTrackInfoLoaded(this.item, streamInfo);
    }
  }
