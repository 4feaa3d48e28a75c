/*
 * Stream info listener tied to one Radio87551 screen and one item. Successful lookups go to
 * showTrackInfo with that item. A failure only reaches the screen when it records the page text in
 * lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87551StreamInfoListener implements StreamInfoTask.ItemListener {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551StreamInfoListener(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int status) {
    	// Only statuses -3 and -1 keep the HTML. Any other status leaves lastBadHtml as it was.
    	if(status != StreamInfoTask.ERROR_BAD_HTML && status != StreamInfoTask.ERROR_NO_PAGE) {
    		return;
    	}
    	
    	outer.lastBadHtml = html;
    	return;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }
}
