package net.mivorio.dev278432.app444400;

final class Radio87705StreamInfoListener
    implements StreamInfoTask.ItemListener
{

    final Radio87705 radio;
    final AudioItem item;

    Radio87705StreamInfoListener(Radio87705 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    /**
     * Only codes -3 and -1 record the HTML; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }
}
