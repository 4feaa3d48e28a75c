/*
 * Passes the outcome of a stream-info lookup for one audio item back to its Radio87701. A result
 * goes to showTrackInfo together with the item stored at construction, and some errors leave the
 * response on the radio.
 */
package net.mivorio.dev278432.app444400;

final class Radio87701StreamInfoListener implements StreamInfoTask.ItemListener {
   final Radio87701 radio;
   final AudioItem item;

   Radio87701StreamInfoListener(Radio87701 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String response, int code) {
      // The response is kept on the radio only for codes -3 and -1. Every other code is ignored.
      switch(code) {
      case StreamInfoTask.ERROR_BAD_HTML:
      case StreamInfoTask.ERROR_NO_PAGE:
         this.radio.lastHtml = response;
      default:
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }
}
