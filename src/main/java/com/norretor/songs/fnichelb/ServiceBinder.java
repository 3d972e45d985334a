/*
 * Lets a client in the same process cast the IBinder it receives to this type and call getService
 * to reach the service object directly.
 */
package com.norretor.songs.fnichelb;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
