package net.mivorio.dev278432.app444400;

/**
 * Shows dialog 2 with only the item's title and description, leaving every track-info field empty.
 */
final class Radio188217_17 implements Runnable
{

	final Radio188217 activity;
	final AudioItem item;
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		// Reset runs before the fields are set here, unlike the callback path.
		activity.resetTrackInfoState();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackArtwork = "";
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	Radio188217_17 (Radio188217 obj, AudioItem item) {
		activity = obj;
		this.item = item;
	}
}
