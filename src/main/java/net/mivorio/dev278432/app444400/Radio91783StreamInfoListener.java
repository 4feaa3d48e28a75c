/*
 * Receives a StreamInfoTask's outcome for one AudioItem and hands it to the Radio91783 screen.
 * Some error codes leave their string in radio91783.lastBadHtml. Every outcome goes to
 * showTrackInfo with the item, including the null that follows an error.
 */
package net.mivorio.dev278432.app444400;

final class Radio91783StreamInfoListener implements StreamInfoTask.ItemListener
{

    final Radio91783 radio91783;

    final AudioItem item;

    Radio91783StreamInfoListener(Radio91783 radio91783, AudioItem audioitem)
    {
        this.radio91783 = radio91783;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Code -1 falls through into the -2 and
        // default branch, which only breaks. Other codes are ignored.
        switch (responseCode)
        {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_NO_PAGE:
                // The string StreamInfoTask passes here is the stream's URL.
                radio91783.lastBadHtml = html;
            case StreamInfoTask.ERROR_IO:
            default:
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio91783.showTrackInfo(item, streamInfo);
    }

}
