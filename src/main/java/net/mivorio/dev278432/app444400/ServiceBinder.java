/*
 * Hands a service to bound clients through a WeakReference, so a binder that a client still holds
 * doesn't keep the service from being collected.
 */
package net.mivorio.dev278432.app444400;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService hand to their clients; the clients reach the
 * service through the weak reference and check it for null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
