/*
 * Reports a stream-info lookup for one audio item back to Radio140747: success forwards the info
 * with the captured item to showTrackInfo, and certain error codes store the response string in
 * lastStreamHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio140747StreamInfoListener
	implements StreamInfoTask.ItemListener
{
	final Radio140747 radio;
	final AudioItem item;

	Radio140747StreamInfoListener(Radio140747 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only codes -3 and -1 reach the assignment below; every other code leaves lastStreamHtml
		// unchanged.
		switch (code)
		{
			default:
				return;
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_NO_PAGE:
		}

		radio.lastStreamHtml = response;
	}
}
