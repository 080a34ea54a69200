/*
 * Sets out a two-call contract: one side calls cancel, and the other polls isCancelled.
 */
package fr.norvivan.sihrg;

/**
 * A cancel request shared between the thread that asks for it and the worker that checks it
 * between steps, e.g. while a cache map is read or written.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
