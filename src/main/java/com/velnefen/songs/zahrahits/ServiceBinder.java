/*
 * Wraps a service object in a Binder, so a client in the same process that binds can call the
 * service directly through getService.
 */
package com.velnefen.songs.zahrahits;

import android.os.Binder;

/**
 * What a service's onBind returns: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
