/*
 * Wraps a service in a binder that holds it only weakly, so a client bound in the same process can
 * reach the service without keeping it alive.
 */
package com.ixnerio.ikikardesh;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in this process.
 */
public class ServiceBinder<S extends Service> extends Binder {

    final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
