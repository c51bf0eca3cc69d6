/*
 * Plain holder for one plugin process as the host tracks it: its pid and childPid, its client
 * interface, process and package names, the binders and per-binder intent filters kept for it, and
 * its life-cycle flags. The constructor starts with empty collections, a null client and names,
 * and dead set to false; everything else is filled in by callers.
 */
package com.py.chaos.host.activity;

import android.content.IntentFilter;
import android.os.IBinder;

import com.py.chaos.plug.IPlugClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 缓存插件进程信息
 */
public class ProcessRecord {
    public int pid;
    public IPlugClient client;
    public String processName;
    public String packageName;
    public Set<String> packageNames;
    public Set<IBinder> binders;
    /**
     * Each binder key maps to the list of intent filters kept under that binder.
     */
    public Map<IBinder, ArrayList<IntentFilter>> intentFilters;
    public boolean dead;
    public int childPid;
    public boolean killed;

    public boolean isRunActivity = false;

    public ProcessRecord(int pid, int childPid) {
        this.dead = false;
        this.pid = pid;
        this.childPid = childPid;
        this.client = null;
        this.packageNames = new HashSet<>();
        this.packageName = null;
        this.processName = null;
        this.intentFilters = new HashMap<>();
        this.binders = new HashSet<>();
    }

    @Override
    public String toString() {
        return "ProcessRecord{" +
                "pid=" + pid +
                ", cPid=" + childPid +
                ", processName='" + processName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", isRunActivity=" + isRunActivity +
                '}';
    }
}
