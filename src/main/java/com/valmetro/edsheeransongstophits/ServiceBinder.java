/*
 * Gives a bound client a typed path back to the running service object.
 */
package com.valmetro.edsheeransongstophits;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself, held weakly so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check the result
     * each time it uses it.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
