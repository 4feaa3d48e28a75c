package net.mivorio.dev278432.app444400;

final class Radio130588TrackInfoListener implements TrackInfoCallback
{
    final Radio130588 this$0;
    final AudioItem val$item;

    Radio130588TrackInfoListener(Radio130588 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown for the track details.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$item.title;
        // Null track info blanks artist, album and year, so values from a previous track never
        // carry over. trackShoutcast is always cleared.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
