/*
 * Pairs a listener with the component that registered it; two records are the same when their
 * components are equal.
 */
package com.py.chaos.host.notification;

import android.content.ComponentName;
import android.os.IBinder;

public class ListenerRecord {

    public ComponentName component;

    public ListenerRecord(ComponentName component, IBinder listener) {
        this.component = component;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ListenerRecord.class != o.getClass()) {
            return false;
        }
        // The binder passed to the constructor plays no part in equality. A record with a null
        // component throws here.
        return component.equals(((ListenerRecord) o).component);
    }

    @Override
    public int hashCode() {
        return component.hashCode();
    }
}
