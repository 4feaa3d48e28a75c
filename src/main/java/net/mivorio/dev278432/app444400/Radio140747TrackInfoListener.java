/*
 * Callback that receives a track-info lookup result for one item and publishes it into
 * Radio140747's track-info fields, clearing the running task and the pending item, then showing
 * dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140747TrackInfoListener
	implements TrackInfoCallback
{
	final Radio140747 radio;
	final AudioItem item;

	Radio140747TrackInfoListener(Radio140747 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled; dialog 2 is shown only after they are
		// all set.
		radio.removeDialog(3);
		radio.infoTask = null;
		// The title always comes from the item, whatever the lookup returned.
		radio.trackInfoTitle = item.title;

		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// Without track info, artist, album and year are cleared so no values are left from
			// the previous item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Shoutcast text is blanked on every result, with or without info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
