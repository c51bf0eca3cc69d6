package com.py.chaos.plug.proxy;

import android.os.IInterface;

/** A service binder stood in by a ServiceProxyHandler: its local interface is the hooked proxy. */
public interface BinderWrapper {

    IInterface getProxy();
}
