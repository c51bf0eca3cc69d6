package com.py.chaos.host.am.pendingintent;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 IIntentSender binder 缓存克隆应用创建的 PendingIntent 的创建者和类型。
 */
public class PendingIntentCache {

    private final Map<IBinder, CPendingIntent> cache = new HashMap<>();

    public synchronized void put(IBinder binder, String creator, int type) {
        cache.put(binder, new CPendingIntent(creator, type));
    }

    public synchronized CPendingIntent get(IBinder binder) {
        return cache.get(binder);
    }

    public synchronized void remove(IBinder binder) {
        cache.remove(binder);
    }
}
