/*
 * Holds the runtime state of one launched activity: the task it belongs to, the hosting process
 * record, the client token, its launch settings and its theme. The constructor works out isDialog
 * once, from the component's package and theme through ThemeAttrCache. toString prints the task
 * only by its id, so printing a task, which prints its activities, does not loop back into the
 * task.
 */
package com.py.chaos.host.activity;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * @Description: 描述Activity运行时信息
 */
public class ActivityRecord {
    public TaskRecord task;
    public IBinder token;  //token是用来标识这个Activity跟客户端
    public ComponentName componentName;
    public String affinity;
    public int flags;
    public int launchMode;
    public int themeId;
    public ProcessRecord process;
    public boolean finished;
    public boolean isDialog;

    public ActivityRecord(TaskRecord task, ProcessRecord processRecord, ComponentName componentName, IBinder token, String affinity, int flags, int launchMode, int themeId) {
        this.task = task;
        this.token = token;
        this.process = processRecord;
        this.componentName = componentName;
        this.affinity = affinity;
        this.flags = flags;
        this.launchMode = launchMode;
        this.themeId = themeId;
        // With a null component no theme lookup is made and isDialog stays false; passing true
        // means translucency alone does not count as dialog style.
        if (componentName != null) {
            this.isDialog = ThemeAttrCache.isDialogStyle(componentName.getPackageName(), themeId, true);
        }
    }

    @Override
    public String toString() {
        return "ActivityRecord{" +
                "finished=" + finished +
                ",task=" + (task != null ? task.taskId : -1) +
                ", componentName=" + (componentName != null ? componentName.getClassName() : "null") +
                ", affinity='" + affinity + '\'' +
                ", token=" + token +
                ", flags=" + flags +
                ", launchMode=" + launchMode +
                ", themeId=" + themeId +
                ", process=" + process +
                ", isDialog=" + isDialog +
                '}';
    }
}
