/*
 * Each instance is bound to one AudioItem, so a result handed to showTrackInfo stays paired with
 * the item the lookup was started for.
 */
package net.mivorio.dev278432.app444400;

// Keeps the HTML of failed stream info requests and passes stream info on to the activity.
final class Radio87547StreamInfoItemListener implements StreamInfoTask.ItemListener
{
    final Radio87547 radio;
    final AudioItem  item;

    Radio87547StreamInfoItemListener(final Radio87547 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int code)
    {
        // Only result codes -3 and -1 record the HTML; any other code leaves lastBadHtml as it
        // was.
        if ( (code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_NO_PAGE) )
            radio.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info)
    {
        // The result goes to the activity unchanged, and no field is set here.
        radio.showTrackInfo(item, info);
    }
}
