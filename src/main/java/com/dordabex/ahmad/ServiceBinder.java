package com.dordabex.ahmad;

import android.os.Binder;

/**
 * The binder that a bound service returns, so that its clients call the service directly.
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
