package net.mivorio.dev278432.app444400;

final class Radio140766StreamInfoListener implements StreamInfoTask.ItemListener {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766StreamInfoListener(Radio140766 radio2, AudioItem audioitem)
    {
        super();
        outer = radio2;
        item = audioitem;
    }

    @Override
     public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
     public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the text; other failures are ignored.
        if(i == StreamInfoTask.ERROR_BAD_HTML || i == StreamInfoTask.ERROR_NO_PAGE)
            outer.lastBadHtml = s;
    }

}
