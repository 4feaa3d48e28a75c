/*
 * Receives the stream-info lookup result for one AudioItem on behalf of Radio159620. A StreamInfo
 * result goes with the item to onStreamInfoReady, while an error only updates lastTrackInfoHtml
 * and shows nothing.
 */
package net.mivorio.dev278432.app444400;

final class Radio159620StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio159620 radio;

    /**
     * The item is kept from construction so the later callback reports the track it was created
     * for.
     */
    final AudioItem item;

    Radio159620StreamInfoListener(Radio159620 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String result, int resultCode) {
        // Only result codes -3 and -1 keep the text in lastTrackInfoHtml. Other codes drop it.
        if (resultCode == StreamInfoTask.ERROR_BAD_HTML || resultCode == StreamInfoTask.ERROR_NO_PAGE) {
        	radio.lastTrackInfoHtml = result;
        }
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.onStreamInfoReady(item, streamInfo);
    }

}
