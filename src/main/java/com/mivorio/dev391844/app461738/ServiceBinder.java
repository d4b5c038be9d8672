/*
 * Hands a local service to clients in the same process; the weak reference lets the service be
 * collected, so get() may return null.
 */
package com.mivorio.dev391844.app461738;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder returned by a local service; a client takes the service from {@link #service}. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
