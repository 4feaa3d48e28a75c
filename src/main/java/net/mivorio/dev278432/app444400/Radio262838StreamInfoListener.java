/*
 * Forwards a stream info lookup for one AudioItem to Radio262838. A result goes to
 * showTrackInfoDialog, and two error codes record their text in lastBad7Html.
 */
package net.mivorio.dev278432.app444400;

final class Radio262838StreamInfoListener implements StreamInfoTask.ItemListener
{

    final Radio262838 radio;
    final AudioItem item;

    Radio262838StreamInfoListener(Radio262838 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the message in lastBad7Html. Every other code is ignored.
        if(code != StreamInfoTask.ERROR_BAD_HTML && code != StreamInfoTask.ERROR_NO_PAGE)
        {
            return;
        } else
        {
            radio.lastBad7Html = html;
            return;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The item captured at construction is passed along, so the dialog describes the track the
        // lookup was started for.
        radio.showTrackInfoDialog(item, streamInfo);
    }
}
