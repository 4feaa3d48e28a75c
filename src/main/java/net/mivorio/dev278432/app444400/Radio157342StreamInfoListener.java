package net.mivorio.dev278432.app444400;

/**
 * Delivers stream info results for the single item captured at construction.
 */
final class Radio157342$15 implements StreamInfoTask.ItemListener {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342$15(final Radio157342 radio157342, final AudioItem item) {
        this.activity = radio157342;
        this.item = item;
    }

    @Override
    public final void onError(final String errorMessage, final int code) {
        // Only codes -3 and -1 are recorded. Any other code leaves streamError unchanged.
        if (code == -3 || code == -1) {
            this.activity.streamError = errorMessage;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Radio157342.handleStreamInfo(this.activity, this.item, streamInfo);
    }
}
