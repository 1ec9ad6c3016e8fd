/*
 * A client reaches the service through serviceReference.get(), which returns null once the service
 * has been collected, so callers must check the result on every use.
 */
package com.mivorio.dev341420.app412749;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService to clients in this process. It holds
 * the service weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
