/*
 * One-way cancel flag; the volatile field lets a worker polling isCancelled see a cancel made on
 * another thread.
 */
package com.mivorio.dev341420.app412749;

/**
 * A cancel flag that stays raised once cancel is called.
 */
public class SimpleCancelFlag implements CancelFlag {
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
