package net.mivorio.dev278432.app444400;

final class Radio87703$15
implements StreamInfoTask.ItemListener {
    final Radio87703 owner;
    final AudioItem item;

    Radio87703$15(Radio87703 radio87703, AudioItem audioItem) {
        this.owner = radio87703;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio87703.access$3100(this.owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the message; every other error code is dropped with no report.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = string;
        }
    }
}
