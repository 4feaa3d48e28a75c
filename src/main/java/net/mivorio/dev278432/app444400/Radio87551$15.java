package net.mivorio.dev278432.app444400;

final class Radio87551$15 implements StreamInfoTask.ItemListener {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551$15(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onHtmlFetched(String html, int status) {
    	// Only statuses -3 and -1 keep the HTML. Any other status leaves lastBadHtml as it was.
    	if(status != -3 && status != -1) {
    		return;
    	}
    	
    	outer.lastBadHtml = html;
    	return;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio87551.access$3100(outer, item, info);
    }
}
