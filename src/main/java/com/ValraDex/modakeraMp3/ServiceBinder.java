/*
 * Holds the service only weakly, so a screen keeping the binder does not keep a destroyed service
 * alive; read reference.get() on each use.
 */
package com.ValraDex.modakeraMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService hand to the screens; get() may return null. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(final T service) {
        reference = new WeakReference<>(service);
    }
}
