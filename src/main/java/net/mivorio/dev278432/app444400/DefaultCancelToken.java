/*
 * Once cancelled, a token stays cancelled; nothing resets the flag, so each task needs a new
 * token.
 */
package net.mivorio.dev278432.app444400;

/**
 * A cancel token backed by a volatile flag, so a cancel from the main thread is seen by the
 * worker thread.
 */
public class DefaultCancelToken implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
