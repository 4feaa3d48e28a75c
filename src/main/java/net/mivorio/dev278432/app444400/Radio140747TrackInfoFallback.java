/*
 * Runnable that opens the track-info dialog for an item without a lookup result, filling title and
 * description from the item and blanking artist, album, year and shoutcast.
 */
package net.mivorio.dev278432.app444400;

final class Radio140747TrackInfoFallback
	implements Runnable
{
	final Radio140747 radio;
	final AudioItem item;

	Radio140747TrackInfoFallback(Radio140747 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		// Same as the callback with no info, except the item is cleared before the fields are set.
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll position restarts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
