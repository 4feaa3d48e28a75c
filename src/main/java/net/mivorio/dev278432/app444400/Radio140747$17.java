package net.mivorio.dev278432.app444400;

final class Radio140747$17
	implements Runnable
{
	final Radio140747 radio;
	final AudioItem item;

	Radio140747$17(Radio140747 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio140747.access$5300(radio);
		// Same as the callback with no info, except access$5500 runs before the fields are set.
		Radio140747.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio140747.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
