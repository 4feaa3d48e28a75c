package net.mivorio.dev278432.app444400;

final class Radio188217_16 implements TrackInfoCallback
{
	final Radio188217 activity;
	final AudioItem item;
	
	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the pending request cancelled before dialog 2 opens, so only one
		// of the two dialogs is ever up.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackTitle = item.title;
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackArtwork = trackinfo.artwork;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackArtwork = "";
		}
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		// Reset runs after the fields are filled. Radio188217_17 resets before filling them.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
	
	Radio188217_16 (Radio188217 obj, AudioItem item) {
		activity = obj;
		this.item = item;
	}
}
