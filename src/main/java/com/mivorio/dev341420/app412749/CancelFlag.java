/*
 * A cancel request that a running task reads through isCancelled.
 */
package com.mivorio.dev341420.app412749;

/**
 * Lets one thread ask a load, save or fetch running on another thread to stop early.
 */
public interface CancelFlag {
    void cancel();

    boolean isCancelled();
}
