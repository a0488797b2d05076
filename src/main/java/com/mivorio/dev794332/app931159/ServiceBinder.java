package com.mivorio.dev794332.app931159;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every local service returns from onBind. Clients cast it and take the service from the weak
 * reference, which may be empty once the service is gone.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    ServiceBinder(Service service) {
        // Weak, so a client holding the binder does not keep a destroyed service alive.
        serviceReference = new WeakReference<Service>(service);
    }
}
