/*
 * Holds one remote service of type T, looked up by name through ServiceCache and shared with the
 * manager subclasses. The constructor fetches it and registers for binder-death notices.
 * onBinderDied clears it, and the next bindDaemon call fetches it again. Every read and write of
 * the service field goes through synchronized(this).
 */
package com.py.chaos.plug.manager;

import com.py.chaos.os.FetcherConnector;
import com.py.chaos.os.ServiceCache;

public class ManagerBase<T> implements FetcherConnector.ServiceDeathListener {
    public ManagerBase(String serviceName) {
        synchronized (this) {
            this.serviceName = serviceName;
            fetchService();
            FetcherConnector.addListener(this);
        }

    }

    String serviceName;

    T service = null;

    @Override
    public void onBinderDied() {
        synchronized (this) {
            this.service = null;
        }
    }

    // Returns the cached service, fetching it again when it was cleared
    public T bindDaemon()  {
        synchronized (this) {
            if(service == null) {
                fetchService();
            }
            return service;
        }


    }

    public void fetchService() {
        // The cast to T is unchecked, so a mismatched service only shows up when one of its
        // methods is called.
        this.service =(T) ServiceCache.getService(serviceName);
    }
}
