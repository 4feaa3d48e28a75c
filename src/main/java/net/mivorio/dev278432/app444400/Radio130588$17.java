package net.mivorio.dev278432.app444400;

final class Radio130588$17
    implements Runnable
{

    final Radio130588 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio130588.access$5300(this$0);
        Radio130588.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio130588.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio130588$17(Radio130588 radio130588, AudioItem audioitem)
    {
        this$0 = radio130588;
        val$item = audioitem;
    }
}
