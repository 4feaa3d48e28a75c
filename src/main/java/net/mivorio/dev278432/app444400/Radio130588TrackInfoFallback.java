package net.mivorio.dev278432.app444400;

final class Radio130588TrackInfoFallback
    implements Runnable
{

    final Radio130588 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio130588TrackInfoFallback(Radio130588 radio130588, AudioItem audioitem)
    {
        this$0 = radio130588;
        val$item = audioitem;
    }
}
