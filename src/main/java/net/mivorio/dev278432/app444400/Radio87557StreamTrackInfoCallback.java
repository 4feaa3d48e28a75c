/*
 * Stream info listener for Radio87557 tied to one item. A result goes to showTrackInfo. An error
 * reaches the screen only through its lastHtml field, which is written for two codes and otherwise
 * left as it was.
 */
package net.mivorio.dev278432.app444400;

final class Radio87557StreamTrackInfoCallback implements StreamInfoTask.ItemListener {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557StreamTrackInfoCallback(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 update the stored status message. All other codes are ignored.
      if(code != StreamInfoTask.ERROR_BAD_HTML && code != StreamInfoTask.ERROR_NO_PAGE) {
         return;
      }
      this.outer.lastHtml = message;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      // The item captured at construction is passed with the info, so the result applies to the
      // item that was requested.
      this.outer.showTrackInfo(this.item, info);
   }
}
