/*
 * Implements the cancel signal as a one-way flag: nothing clears it, so once cancel has been
 * called, isCancelled returns true from then on.
 */
package fr.norvivan.sihrg;

/**
 * The plain CancelSignal: a flag set once from any thread and read by the worker. Volatile, since
 * the cancel comes from the main thread while the worker polls it.
 */
public class CancelFlag implements CancelSignal {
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
