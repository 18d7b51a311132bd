package com.velvino.lgumonaltumahina;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for services that run in the client's process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
