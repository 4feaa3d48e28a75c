package net.mivorio.dev278432.app444400;

final class Radio87557$15 implements StreamInfoTask.ItemListener {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557$15(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 update the stored status message. All other codes are ignored.
      if(code != -3 && code != -1) {
         return;
      }
      this.outer.streamStatusMessage = message;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      // The item captured at construction is passed with the info, so the result applies to the
      // item that was requested.
      Radio87557.access$3100(this.outer, this.item, info);
   }
}
