/*
 * Wraps a service so a bound client in the same process can reach the service object itself.
 */
package fr.norvivan.sihrg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A client in the same
 * process reads the service instance from serviceRef and calls it directly. The reference is weak,
 * so a client that keeps the binder does not keep a destroyed service alive; get() then returns
 * null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only the weak reference is kept, never a strong one.
        serviceRef = new WeakReference<T>(service);
    }
}
