package com.py.chaos.host.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 克隆进程中一个运行中插件服务的记录，同时作为传给 Service.attach 的 token。
 * bindingCount 计数当前绑定，startId 是 onStartCommand 的 startId。
 */
public class ServiceRecord extends Binder {

    public ActivityManager.RunningServiceInfo serviceInfo;
    public Service service;
    public long createdTime;
    public long lastActiveTime;
    public boolean started;
    public boolean foreground;
    public int bindingCount;
    public int startId;

    // binder returned by onBind per intent filter, the bind keys (stub intent types) using it, and filters awaiting onRebind
    private Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    private Map<Intent.FilterComparison, Set<String>> bindings = new HashMap<>();
    private Set<Intent.FilterComparison> rebinds = new HashSet<>();

    public ServiceRecord(ActivityManager.RunningServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public IBinder bind(String key, Intent intent) {
        touch();
        Intent.FilterComparison filter = new Intent.FilterComparison(intent);
        Set<String> keys = bindings.get(filter);
        if (keys == null) {
            keys = new HashSet<>();
            bindings.put(filter, keys);
        }
        keys.add(key);
        if (!binders.containsKey(filter)) {
            IBinder binder = service.onBind(intent);
            binders.put(filter, binder);
            return binder;
        }
        if (rebinds.remove(filter)) {
            service.onRebind(intent);
        }
        return binders.get(filter);
    }

    public void unbind(String key, Intent intent) {
        touch();
        Intent.FilterComparison filter = new Intent.FilterComparison(intent);
        Set<String> keys = bindings.get(filter);
        if (keys == null || !keys.remove(key) || !keys.isEmpty()) {
            return;
        }
        bindings.remove(filter);
        if (service.onUnbind(intent)) {
            rebinds.add(filter);
        }
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public boolean isAttached() {
        return service != null;
    }

    public void setStarted(boolean started) {
        this.started = started;
        serviceInfo.started = started;
    }

    public void incrementBindingCount() {
        bindingCount++;
    }

    public void incrementStartId() {
        startId++;
    }

    public int getStartId() {
        return startId;
    }

    public void touch() {
        lastActiveTime = System.currentTimeMillis();
        serviceInfo.lastActivityTime = lastActiveTime;
    }
}
