/*
 * Stream-info callback bound to one radio and one item. A result goes with that item to
 * showTrackInfo, and an error with an accepted code stores its string argument as lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio140766StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766StreamInfoListener(Radio140766 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
     public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
     public final void onError(String url, int code)
    {
        // Only failure codes -3 and -1 keep the text; other failures are ignored.
        if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
            outer.lastBadHtml = url;
    }

}
