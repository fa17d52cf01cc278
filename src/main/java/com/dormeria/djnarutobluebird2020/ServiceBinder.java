package com.dormeria.djnarutobluebird2020;

import android.os.Binder;

/**
 * Returned by a service's onBind: a client bound in the same process takes the service from it.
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
