/*
 * Cancelling is cooperative: the task must poll isCancelled and stop on its own.
 */
package net.mivorio.dev278432.app444400;

/**
 * Lets one thread ask a long-running task on another thread to stop.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
