/*
 * Describes one task stack: its id, affinity and launch mode, the intent that started it, the id
 * of the task it was launched from, and the ordered list of its ActivityRecords. toString includes
 * every activity's own text, while those print only this task's id back.
 */
package com.py.chaos.host.activity;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: Task栈
 */
public class TaskRecord {

    public int taskId;
    public String affinity;
    public int callerTaskId;  //调用者taskid
    public int launchMode;
    public Intent rootIntent;
    /**
     * Starts empty; dump and toString list entries in list order, index 0 first.
     */
    public List<ActivityRecord> activities;

    public TaskRecord(int taskId, String affinity, int launchMode, Intent intent, int callerTaskId) {
        this.activities = new ArrayList<>();
        this.taskId = taskId;
        this.affinity = affinity;
        this.launchMode = launchMode;
        this.rootIntent = intent;
        this.callerTaskId = callerTaskId;
    }

    /**
     * Builds a multi-line text of the task fields followed by one numbered line per activity,
     * task[0] first.
     */
    public void dump(String tab) {
        int size = this.activities.size();
        StringBuilder sb = new StringBuilder();
        sb.append("\r\nTaskRecord{");
        sb.append("taskId=" + taskId);
        sb.append(",affinity=" + affinity);
        sb.append(",launchMode=" + launchMode);
        sb.append(",callerTaskId=" + callerTaskId);
        sb.append(",taskRoot=" + rootIntent);
        sb.append("}");
        sb.append("\r\n[\r\n");
        for (int i = 0; i < activities.size(); i++) {
            sb.append("task[" + i + "] " + activities.get(i).toString());
            sb.append("\r\n");
        }
        sb.append("]").toString();
    }

    @Override
    public String toString() {
        return "TaskRecord{" +
                "taskId=" + taskId +
                ", affinity='" + affinity + '\'' +
                ", callerTaskId=" + callerTaskId +
                ", launchMode=" + launchMode +
                ", taskRoot='" + rootIntent + '\'' +
                ", activities=" + activities +
                '}';
    }
}
