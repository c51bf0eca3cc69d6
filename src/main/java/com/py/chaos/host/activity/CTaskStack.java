/*
 * Keeps the host's own model of the tasks and activities that run guest apps, keyed by system task
 * id, and decides how each start request maps onto those tasks. Activities enter through addRecord
 * and leave through removeRecordsByToken or the deferred cleanup pass. The start paths work out a
 * target task from intent flags, launch mode, document mode and affinity. They then either hand a
 * new intent to a running activity, start the launch themselves through the host context or a
 * remote client, or return a stub intent for the caller to start. Records are only marked finished
 * or dead while deciding; scheduleCleanup posts a main-looper message that later acts on those
 * marks. The file also rewrites the system's recent and running task lists so that guest
 * components replace host stub components.
 */
package com.py.chaos.host.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CTaskStack {
    /**
     * Maps system task id to the task model, and also serves as the lock for most methods here.
     * SparseArray keeps its keys in ascending order, so every scan over it visits tasks from the
     * lowest id to the highest.
     */
    public SparseArray<TaskRecord> taskRecords = new SparseArray<TaskRecord>();
    /**
     * Bound to the main looper, so cleanupDeadRecords always runs on the main thread, whatever
     * thread scheduled it.
     */
    private StackHandler handler = new StackHandler(Looper.getMainLooper());
    /**
     * Toggle used by startActivityLocked for one fixed activity class name. Matching launches
     * alternate between being suppressed and being allowed.
     */
    boolean welcomeRelaunched;
    /**
     * Taken from the host context. It is used for recent-task lookup, running-task queries and
     * moveTaskToFront.
     */
    private ActivityManager activityManager;

    public CTaskStack() {
        welcomeRelaunched = false;
        activityManager = (ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Selects how the target task is found. CURRENT reuses the source task, AFFINITY searches by
     * affinity string, and DOCUMENT searches by root component. MULTIPLE does no lookup, so the
     * target stays null and a fresh task is used.
     */
    private enum TaskType {
        CURRENT, AFFINITY, DOCUMENT, MULTIPLE
    }

    /**
     * The ordinal travels as an int: addRecord indexes values() with it, and buildProxyIntent
     * sends ordinal() into the stub intent. Order matters: NOTHING is 0, TASK 1, ACTIVITY 2, TOP
     * 3.
     */
    public enum ClearType {
        NOTHING, TASK, ACTIVITY, TOP
    }

    /**
     * Registers an activity that has just been created in a task. The task model is built the
     * first time a task id appears. Clearing happens before the new record is added, so a TOP
     * search finds the older instance and not the new one. Example: with [A, B, C] and a new A
     * with TOP, index 0 matches, so A, B and C are all marked finished, and the new A is appended
     * after them.
     */
    public void addRecord(ProcessRecord processRecord, IBinder token,
                          ComponentName componentName, int themeId, int launchMode, String affinity,
                          String taskAffinity, int taskId, Intent baseIntent, int clearType, int desired_activity_index,
                          int callerTaskId) {
        TaskRecord taskRecord;
        synchronized (taskRecords) {
            taskRecord = taskRecords.get(taskId);

            if (taskRecord == null) {
                // The launch brought no base intent, so one is taken from the system recent task
                // that has the same id by unwrapping its stub. If nothing matches, the task is
                // created with a null root intent.
                if (baseIntent == null) {
                    baseIntent = findRecentBaseIntent(taskId);
                }
                taskRecord = new TaskRecord(taskId, taskAffinity, launchMode,
                        baseIntent, callerTaskId);
                taskRecords.put(taskId, taskRecord);
            }
            ActivityRecord activityRecord = new ActivityRecord(taskRecord,
                    processRecord, componentName, token, affinity, themeId,
                    launchMode, desired_activity_index);
            // 0 skips clearing; any other value is used as an index into ClearType.values().
            if (clearType != 0) {
                clearTaskRecords(taskRecord, activityRecord, ClearType.values()[clearType]);
            }
            // The record is appended last, so the end of the list is the newest activity;
            // getTopRecord and the TOP clearing scan from that end.
            taskRecord.activities.add(activityRecord);
            // Debug dump with a fixed tag. It runs while taskRecords is still locked.
            dumpTasks("Activity调试_create");
        }
    }

    /**
     * With finishing true, the record is removed at once. Otherwise it is only marked finished, so
     * the next cleanup pass calls stopActivity for it. Tokens are compared by reference, not by
     * equals.
     */
    public void removeRecordsByToken(IBinder token, boolean finishing) {
        synchronized (taskRecords) {
            for (int index = 0; index < taskRecords.size(); index++) {
                TaskRecord taskRecord = taskRecords.valueAt(index);
                Iterator<ActivityRecord> iterator = taskRecord.activities
                        .iterator();
                while (iterator.hasNext()) {
                    ActivityRecord candidateRecord = iterator.next();
                    if (candidateRecord.token == token) {
                        if (finishing) {
                            iterator.remove();
                        } else {
                            candidateRecord.finished = true;
                        }
                    }
                }

                // A task with no records left is dropped. index-- stops the loop from skipping the
                // entry that moves into the removed slot.
                if (taskRecord.activities.size() == 0) {
                    taskRecords.removeAt(index);
                    index--;
                }
            }
        }
        dumpTasks("Activity调试_finish");
    }

    /**
     * Matches records by pid and marks their process object dead. Nothing is removed here; the
     * removal waits for the cleanup pass.
     */
    public void onProcessDied(ProcessRecord record) {
        synchronized (taskRecords) {
            boolean needsClean = false;

            for (int taskIndex = 0; taskIndex < taskRecords.size(); taskIndex++) {
                TaskRecord taskRecord = taskRecords.valueAt(taskIndex);
                for (ActivityRecord r : taskRecord.activities) {
                    if (r.process.pid == record.pid) {
                        r.process.dead = true;
                        needsClean = true;

                    }
                }
            }

            // A cleanup pass is posted only when at least one record belonged to the dead pid.
            if (needsClean) {
                scheduleCleanup();
            }
        }
    }

    /**
     * Logs every task through TaskRecord.dump using the given tag. It takes no lock of its own.
     */
    public void dumpTasks(String tag) {
        for (int i = 0; i < taskRecords.size(); ++i) {
            taskRecords.valueAt(i).dump(tag);
        }
    }

    /**
     * Runs from StackHandler. Records whose process is dead are removed. Records that are finished
     * but still in a live process only get stopActivity and stay in the list until
     * removeRecordsByToken drops them.
     */
    public void cleanupDeadRecords() {
        synchronized (taskRecords) {
            for (int taskIndex = 0; taskIndex < taskRecords.size(); taskIndex++) {
                TaskRecord taskRecord = taskRecords.valueAt(taskIndex);
                Iterator<ActivityRecord> iterator = taskRecord.activities
                        .iterator();
                while (iterator.hasNext()) {
                    ActivityRecord candidateRecord = iterator.next();
                    if (candidateRecord.process.dead) {
                        iterator.remove();
                    } else if (candidateRecord.finished) {

                        // A failing remote stop is only printed. The record stays marked finished,
                        // so a later cleanup pass calls stopActivity again.
                        try {
                            candidateRecord.process.client
                                    .stopActivity(candidateRecord.token);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Same empty-task removal as in removeRecordsByToken, with index-- so the shifted
                // entry is still visited.
                if (taskRecord.activities.isEmpty()) {
                    taskRecords.removeAt(taskIndex);
                    taskIndex--;
                }
            }
        }
    }

    /**
     * The caller's task comes from the record that owns its token. The result holds stub intents
     * for the caller to start only when the target is that same task. It is null when the launch
     * was already carried out here.
     */
    public Intent[] startActivities(ProcessRecord process, IBinder token,
                                    Intent[] intents, ActivityInfo[] activityInfos, Bundle options) {
        synchronized (taskRecords) {
            ActivityRecord sourceRecord = findRecord(process, token);
            TaskRecord taskRecord = sourceRecord != null ? sourceRecord.task
                    : null;
            return startActivitiesInternal(taskRecord, sourceRecord, intents,
                    activityInfos, options);
        }
    }

    /**
     * Any exception thrown while deciding gives null, the same value returned when the launch was
     * handled here.
     */
    public Intent startActivityFromClient(ProcessRecord process, IBinder token,
                                          String callerPkg, String callerActivity, Intent intent,
                                          ActivityInfo activityInfo, Bundle option, int requestCode) {
        try {

            synchronized (taskRecords) {
                ActivityRecord sourceRecord = findRecord(process, token);
                TaskRecord taskRecord = sourceRecord != null ? sourceRecord.task
                        : null;
                Intent retval = startActivityLocked(taskRecord, sourceRecord,
                        callerPkg, callerActivity, intent, activityInfo, option,
                        requestCode);
                return retval;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Removing the pending message before sending merges many requests into a single cleanup pass.
     * Example: three calls in a row leave one queued message.
     */
    public void scheduleCleanup() {
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    /**
     * 遍历taskRecords 按 token 查找对应的ActivityRecord
     */
    private ActivityRecord findRecord(ProcessRecord process, IBinder token) {
        // Callers hold the taskRecords lock. A null process or token means there is no source
        // record, and the start is then treated as coming from outside any task. Apart from the
        // null check, process plays no part in the match.
        if (process == null || token == null) {
            return null;
        }

        for (int taskIndex = 0; taskIndex < taskRecords.size(); taskIndex++) {
            TaskRecord taskRecord = taskRecords.valueAt(taskIndex);
            for (int recordIndex = 0; recordIndex < taskRecord.activities.size(); recordIndex++) {
                ActivityRecord r = taskRecord.activities.get(recordIndex);
                if (r.token == token) {
                    return r;
                }
            }
        }

        return null;
    }

    /**
     * 计算Activity所属任务的亲和性，singleInstance 使用独立的键
     */
    public static String getTaskAffinity(ActivityInfo activityInfo) {
        // singleInstance gets a key that is unique per component, so findTaskByAffinity never
        // places another activity in its task. Example: package p with class p.A gives
        // "LAUNCH_SINGLE_INSTANCE|p/p.A".
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            return "LAUNCH_SINGLE_INSTANCE" + "|" + activityInfo.packageName
                    + "/" + activityInfo.name;
        }
        // Fallback order: the activity's taskAffinity, then the application's taskAffinity, then
        // the package name. The result is therefore never null as long as packageName is set.
        if (activityInfo.taskAffinity == null
                && activityInfo.applicationInfo.taskAffinity == null) {
            return activityInfo.packageName;
        }

        return activityInfo.taskAffinity != null ? activityInfo.taskAffinity
                : activityInfo.applicationInfo.taskAffinity;

    }

    /**
     * 通过taskId 在最近任务中找到占位Intent 并返回其中的原始Intent
     */
    private Intent findRecentBaseIntent(int taskId) {
        // Asks for every recent task, using the flag value shown. The first entry with this id
        // whose base intent parses as a stub supplies the guest intent.
        List<ActivityManager.RecentTaskInfo> infos = activityManager.getRecentTasks(Integer.MAX_VALUE,
                10);
        for (int index = 0; index < infos.size(); index++) {
            ActivityManager.RecentTaskInfo recentTaskInfo = infos.get(index);
            if (recentTaskInfo.id == taskId && recentTaskInfo.baseIntent != null) {
                StubIntents.StubIntent stubIntent = StubIntents
                        .parseStubIntentRecord(recentTaskInfo.baseIntent);
                if (stubIntent != null) {
                    return stubIntent.intent;
                }
            }
        }
        return null;
    }

    /**
     * 为多个Activity 构造占位Intent
     */
    private Intent[] createIntentsForTask(ActivityRecord record,
                                          Intent[] intentArray, ActivityInfo[] activityInfos,
                                          TaskRecord taskRecord, String tAffinity) {
        // Builds one stub per input intent. Each stub carries the source task id, or 0 when there
        // is no source record.
        int taskId = record != null ? record.task.taskId : 0;
        ArrayList<Intent> intentList = new ArrayList<Intent>();
        for (int intentIndex = 0; intentIndex < intentArray.length; intentIndex++) {

            int pid = CActivityManagerService.get().getProcessVPid(
                    activityInfos[intentIndex].packageName,
                    activityInfos[intentIndex].processName, true,
                    ComponentHelper.getProcessHint(activityInfos[intentIndex],
                            intentArray[intentIndex]));
            // A negative pid means no process could be assigned. That intent is dropped, so the
            // returned array can be shorter than the input and its positions no longer match
            // activityInfos.
            if (pid < 0) {
                continue;
            }

            Intent intent = intentArray[intentIndex];

            String fromPkg = null;
            String fromCls = null;

            if (record != null) {
                fromPkg = record.componentName.getPackageName();
                fromCls = record.componentName.getClassName();
            }

            ActivityInfo target = activityInfos[intentIndex];
            Intent originIntent = intentArray[intentIndex];

            boolean isDialog = ThemeAttrCache
                    .isActivityDialog(activityInfos[intentIndex]);

            Intent stub = StubIntents.createStubActivityIntent(pid, intent,
                    fromPkg, fromCls, target, tAffinity, originIntent,
                    isDialog, 0, taskId);

            // Only FORWARD_RESULT and RESET_TASK_IF_NEEDED are carried from the guest intent onto
            // the stub.
            copyLaunchFlags(stub, intentArray[intentIndex]);
            // When the target task has no live top activity, each stub gets NEW_TASK|MULTIPLE_TASK
            // so the system opens a separate task for it.
            ActivityRecord top = getTopRecord(taskRecord);
            boolean addTask = top == null;

            if (stub != null && addTask) {
                addFlags(stub, Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }

            intentList.add(stub);
        }

        Intent[] newIntentArray = intentList.toArray(new Intent[0]);

        return newIntentArray;
    }

    /**
     * Returns the first task whose affinity equals the key. Because of the ascending key order,
     * the lowest task id wins when several tasks share an affinity.
     */
    private TaskRecord findTaskByAffinity(String tAffinity) {
        for (int index = 0; index < taskRecords.size(); index++) {
            TaskRecord r = taskRecords.valueAt(index);

            if (tAffinity.equals(r.affinity)) {
                return r;
            }

        }
        return null;
    }

    /**
     * Matches on the root intent's component only; data and extras are not compared. The intent
     * must already have a component, which both callers set before they get here.
     */
    private TaskRecord findDocumentTask(Intent intent) {
        for (int index = 0; index < taskRecords.size(); index++) {
            TaskRecord r = taskRecords.valueAt(index);

            if ((r.rootIntent != null)
                    && (intent.getComponent().equals(r.rootIntent.getComponent()))) {
                return r;
            }
        }

        return null;
    }

    /**
     * Walks from the newest record down to the first one that is neither finished nor in a dead
     * process. Marked records are skipped because their removal is deferred. A null task gives
     * null.
     */
    private ActivityRecord getTopRecord(TaskRecord taskRecord) {

        if (taskRecord == null)
            return null;

        synchronized (taskRecord.activities) {
            for (int recordIndex = taskRecord.activities.size() - 1; recordIndex >= 0; recordIndex--) {
                ActivityRecord r = taskRecord.activities.get(recordIndex);
                // Example: with [A, B*, C*], where * marks finished, B and C are skipped and A is
                // returned.
                if (!r.finished && !r.process.dead)
                    return r;

            }
        }

        return null;
    }

    /**
     * Starts the intents from the top activity's own token, so the client launches them from
     * inside that task. A false result, whether from no live top or a failing remote call, tells
     * the caller to use the host context.
     */
    private boolean startActivitiesInTask(TaskRecord taskRecord,
                                          Intent[] intentArray, Bundle options) {

        ActivityRecord top = getTopRecord(taskRecord);
        if (top == null)
            return false;
        try {
            return top.process.client.startActivities(top.token, intentArray,
                    options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the first intent and its ActivityInfo decide the target task for the whole batch.
     */
    private Intent[] startActivitiesInternal(TaskRecord taskRecord,
                                             ActivityRecord sourceRecord, Intent[] intentArray,
                                             ActivityInfo[] activityInfos, Bundle options) {

        TaskType taskType = TaskType.CURRENT;

        // The first intent is modified in place, so the flags set below are also the ones that
        // createIntentsForTask copies.
        Intent intent = intentArray[0];
        ActivityInfo activityInfo = activityInfos[0];

        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(activityInfo.packageName,
                    activityInfo.name));
        }

        // An activity started from a singleInstance task must not join that task, so NEW_TASK is
        // forced.
        if (taskRecord != null && taskRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Read before the CLEAR_TASK check, so that check sees the NEW_TASK bit exactly as it
        // stands at this point.
        boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // In this batch path CLEAR_TOP adds REORDER_TO_FRONT. startActivityLocked removes it
        // instead.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            addFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // CLEAR_TASK only has meaning together with NEW_TASK, so without it the bit is dropped.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK) && !newTask) {
            removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Document launch modes only exist from Android 5 on. DOCUMENT gets no lookup below, so it
        // ends with no target and a fresh task.
        if (SdkChecks.isAndroid5OrLater()) {
            int documentLaunchMode = activityInfo.documentLaunchMode;

            if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                taskType = TaskType.DOCUMENT;
            } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                taskType = TaskType.MULTIPLE;
            }
        }

        // NEW_TASK or singleTask overrides the document choice: MULTIPLE_TASK gives MULTIPLE,
        // otherwise AFFINITY.
        boolean multiTask = hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        if (newTask) {
            if (multiTask) {
                taskType = TaskType.MULTIPLE;
            } else {
                taskType = TaskType.AFFINITY;
            }
        } else {
            if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                if (multiTask) {
                    taskType = TaskType.MULTIPLE;
                } else {
                    taskType = TaskType.AFFINITY;
                }
            }
        }

        // A start with no source task has no current task to use, so the target is searched by
        // affinity.
        if (taskRecord == null && taskType == TaskType.CURRENT) {
            taskType = TaskType.AFFINITY;
        }

        // Example: launching with NEW_TASK from task T selects AFFINITY. If another task has this
        // affinity, the batch starts inside it; if T itself matches, the stubs are returned to the
        // caller.
        String affinity = getTaskAffinity(activityInfo);

        TaskRecord targetTask = null;

        if (taskType == TaskType.AFFINITY) {
            targetTask = findTaskByAffinity(affinity);
        } else if (taskType == TaskType.CURRENT) {
            targetTask = taskRecord;
        }

        // The stubs carry the found task's affinity when there is one, otherwise the computed key.
        Intent[] newIntentArray = createIntentsForTask(sourceRecord,
                intentArray, activityInfos, targetTask,
                targetTask != null ? targetTask.affinity : affinity);

        // No target means the host starts the stubs itself. A different task is tried through its
        // top activity first, with the host context as fallback. Only the caller's own task
        // returns the stubs.
        if (targetTask == null) {
            CRuntime.hostContext.startActivities(newIntentArray, options);
        } else if (targetTask != taskRecord) {
            if (!startActivitiesInTask(targetTask, newIntentArray, options)) {
                CRuntime.hostContext.startActivities(newIntentArray, options);
            }
        } else {
            return newIntentArray;
        }

        return null;
    }

    /**
     * The stub has no clearing and no result routing. NEW_TASK|MULTIPLE_TASK plus NEW_DOCUMENT, or
     * CLEAR_WHEN_TASK_RESET on older releases, make the system open a separate task. When no
     * process can be assigned, the stub is null and nothing is started.
     */
    private void launchInNewTask(ActivityRecord sourceRecord, String callerPkg,
                                 String callerActivity, Intent intent, ActivityInfo activityInfo,
                                 String tAffinity, Bundle option) {
        Intent targetIntent = buildProxyIntent(sourceRecord, callerPkg,
                callerActivity, intent, activityInfo, tAffinity, intent,
                ClearType.NOTHING, false, false);

        if (targetIntent != null) {
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                targetIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            CRuntime.hostContext.startActivity(targetIntent, option);
        }
    }

    /**
     * Asks the live top of another task to start the stub from its own token, with the task's root
     * intent as the base. Each failed attempt marks that top record, so getTopRecord moves one
     * record down on the next pass. The loop therefore ends after at most as many attempts as the
     * task has records.
     */
    private boolean tryStartInTask(TaskRecord taskRecord, String callerPkg,
                                   String callerActivity, Intent intent, ActivityInfo activityInfo,
                                   String tAffinity, Bundle option) {
        while (true) {
            ActivityRecord top = getTopRecord(taskRecord);
            if (top == null)
                return false;
            Intent subIntent = buildProxyIntent(top, callerPkg, callerActivity,
                    intent, activityInfo, tAffinity, taskRecord.rootIntent,
                    ClearType.NOTHING, true, false);
            if (subIntent != null) {
                try {
                    return top.process.client.startActivity(top.token, subIntent,
                            option);
                } catch (DeadObjectException e) {
                    // A dead binder means the whole process is gone. Marking it dead also excludes
                    // its other records from getTopRecord.
                    top.finished = true;
                    top.process.dead = true;

                } catch (RemoteException e) {
                    // For other remote failures only this record is given up. A best-effort stop
                    // is sent, and any error from that stop is ignored.
                    top.finished = true;
                    e.printStackTrace();
                    try {
                        top.process.client.stopActivity(top.token);
                    } catch (RemoteException ex) {
                    }
                }
            } else {
                return false;
            }

        }

    }

    /**
     * Core decision for starting a single activity. It returns a stub intent the caller must
     * start. It returns null when the activity was launched here in a new task, received a new
     * intent, or was started inside another task.
     */
    private Intent startActivityLocked(TaskRecord taskRecord,
                                       ActivityRecord sourceRecord, String callerPkg,
                                       String callerActivity, Intent intent,
                                       ActivityInfo activityInfo, Bundle options, int requestCode) {

        TaskType taskType = TaskType.CURRENT;
        ClearType clearType = ClearType.NOTHING;
        int activityLaunchMode = activityInfo.launchMode;
        boolean needResult = false;
        // A result is routed back only when requestCode is 0 or more and the start stays in the
        // caller's task. Example: requestCode 5 with CLEAR_TOP gives needResult false.
        if (requestCode >= 0 && !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
                && !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            needResult = true;
        }

        // Captured before any flags are changed, so it reflects the caller's request.
        boolean forwardResult = hasFlag(intent,
                Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(activityInfo.packageName,
                    activityInfo.name));
        }

        // An activity started from a singleInstance task must not join it, so NEW_TASK is forced.
        if (taskRecord != null
                && taskRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Clearing takes precedence over reordering, so REORDER_TO_FRONT is removed when CLEAR_TOP
        // is present.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            clearType = ClearType.TOP;
        }

        // CLEAR_TASK is honored only together with NEW_TASK; otherwise the bit is stripped.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK)) {

            boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            if (newTask) {
                clearType = ClearType.TASK;
            } else {
                removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        // INTO_EXISTING reuses a task with the same root component and clears above the match.
        // ALWAYS gets a fresh task.
        if (SdkChecks.isAndroid5OrLater()) {
            int documentLaunchMode = activityInfo.documentLaunchMode;

            if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                clearType = ClearType.TOP;

                taskType = TaskType.DOCUMENT;
            } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                taskType = TaskType.MULTIPLE;
            }
        }

        // Read again because of the possible singleInstance addition above. The launch-mode
        // branches below may also force it on.
        boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        if (newTask) {
            boolean multiTask = hasFlag(intent,
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (multiTask) {
                taskType = TaskType.MULTIPLE;
            } else {
                taskType = TaskType.AFFINITY;
            }
        }

        // singleTop is set by the flag, by the singleTop launch mode, or by the three modes below,
        // which also imply it.
        boolean singleTop = hasFlag(intent, Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            singleTop = true;
        } else if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // singleTask always clears to the existing instance and is placed by affinity, unless
            // MULTIPLE_TASK asks for a separate task.
            clearType = ClearType.TOP;
            newTask = true;
            singleTop = true;
            boolean multiTask = hasFlag(intent,
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (multiTask) {
                taskType = TaskType.MULTIPLE;
            } else {
                taskType = TaskType.AFFINITY;
            }

        } else if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            // singleInstance sets AFFINITY, and its key from getTaskAffinity is unique to the
            // component, so it can only find its own task.
            newTask = true;
            singleTop = true;
            taskType = TaskType.AFFINITY;
            clearType = ClearType.TOP;
        } else if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE_PER_TASK) {
            newTask = true;
            singleTop = true;
            taskType = TaskType.AFFINITY;
            clearType = ClearType.TOP;
        }

        // REORDER_TO_FRONT with nothing else to clear becomes ACTIVITY, which marks every older
        // instance of the same component.
        if (clearType == ClearType.NOTHING
                && hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) {
            clearType = ClearType.ACTIVITY;
        }

        // A start with no source task has no current task to use, so the target is searched by
        // affinity.
        if (taskRecord == null && taskType == TaskType.CURRENT) {
            taskType = TaskType.AFFINITY;
        }

        String affinity = getTaskAffinity(activityInfo);

        TaskRecord targetTask = null;

        // MULTIPLE has no branch here, so targetTask stays null and the activity is launched in a
        // new task.
        if (taskType == TaskType.AFFINITY) {
            targetTask = findTaskByAffinity(affinity);
        } else if (taskType == TaskType.DOCUMENT) {
            targetTask = findDocumentTask(intent);
        } else if (taskType == TaskType.CURRENT) {
            targetTask = taskRecord;
        }

        boolean needAffinityCleanup = false;

        // Marks reparentable activities with the same affinity in other tasks. A null target means
        // every task is scanned.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            needAffinityCleanup = markAffinityRecords(targetTask, affinity);
        }

        /*
         * 多进程Activity 与调用方同包时 沿用调用方的进程名
         * */
        if (((activityInfo.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0)
                && sourceRecord != null) {
            // This changes the shared ActivityInfo, so the later getCPid call in buildProxyIntent
            // looks up the caller's process name.
            ProcessRecord process = sourceRecord.process;
            if (process != null
                    && TextUtils.equals(process.packageName,
                    activityInfo.packageName)) {
                activityInfo.processName = sourceRecord.process.processName;
            }
        }

        if (targetTask != null
                && clearType == ClearType.TASK
                && activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                && !hasMatchingRecord(targetTask, new ComponentName(
                activityInfo.packageName, activityInfo.name))) {
            clearType = ClearType.TOP;
        }

        // launchRequired is cleared whenever a start was handled here. returnTop is cleared when
        // the target already has a live top, and then no new-task flags are added.
        boolean launchRequired = true;
        boolean returnTop = true;
        // No target task means a separate system task is started here, and nothing is returned.
        if (targetTask == null) {
            launchInNewTask(sourceRecord, callerPkg,
                    callerActivity, intent, activityInfo, affinity,
                    options);
            launchRequired = false;
        } else {
            // The target is brought forward before the decision whether to deliver, start inside
            // it, or return a stub.
            activityManager.moveTaskToFront(targetTask.taskId, 0);
            // The target differs from the caller's task, so the launch must go through that task's
            // own top activity or its root.
            if (targetTask != taskRecord) {
                // Clearing keeps the matching instance, so it can become the top and receive the
                // intent. The result package is the source's package, or the host's when there is
                // no source.
                if (singleTop) {
                    dumpTasks("Activity调试_singleTop");
                    if (clearType == ClearType.TOP) {
                        needAffinityCleanup = clearMatchingRecords(targetTask,
                                clearType, intent.getComponent(), true)
                                || needAffinityCleanup;
                    }

                    // Recomputed after clearing, because the marks may have exposed the matching
                    // instance as the live top.
                    ActivityRecord top = getTopRecord(targetTask);
                    if (top != null
                            && intent.getComponent().equals(top.componentName)) {
                        deliverNewIntent(
                                top,
                                sourceRecord != null ? sourceRecord
                                        .componentName.getPackageName()
                                        : CRuntime.hostContext
                                        .getPackageName(), intent);
                        launchRequired = false;
                    }
                }

                if (launchRequired) {
                    // When not clearing and the intent matches the target's root intent, the start
                    // inside the task is skipped and a stub is returned instead. Otherwise a
                    // successful start inside the task ends the launch and schedules cleanup.
                    boolean topCanStart = clearType == ClearType.TOP;
                    boolean canRunningInRootTask = !topCanStart
                            && (targetTask.rootIntent != null && ComponentHelper
                            .isSameIntent(targetTask.rootIntent, intent));

                    if (!canRunningInRootTask) {
                        if (tryStartInTask(targetTask, callerPkg,
                                callerActivity, intent, activityInfo,
                                affinity, options)) {
                            launchRequired = false;
                            needAffinityCleanup = true;
                        }
                    }
                }
            } else {
                // The target is the caller's own task.
                if (singleTop) {
                    dumpTasks("Activity调试_SingleTop");
                    // 新任务且根Intent相同、栈中仍有活动记录时无需再次启动
                    boolean resumeRoot = newTask
                            && !needResult
                            && clearType != ClearType.TOP
                            && targetTask.rootIntent != null
                            && ComponentHelper.isSameIntent(targetTask.rootIntent,
                            intent)
                            && getTopRecord(targetTask) != null;
                    // Only a start that is not a resumption of the root continues the launch
                    // decision below.
                    launchRequired = !resumeRoot;
                    if (clearType == ClearType.TOP) {
                        needAffinityCleanup = clearMatchingRecords(
                                targetTask, clearType,
                                intent.getComponent(), true)
                                || needAffinityCleanup;
                    }
                    // forResult 不使用这种
                    if (!needResult) {
                        // The top matches, so the activity receives the new intent. Without
                        // NEW_TASK nothing more is started. With NEW_TASK, CLEAR_TASK still
                        // relaunches, while CLEAR_TOP or singleTask stop the launch; any other
                        // case keeps the resumeRoot outcome.
                        ActivityRecord top = getTopRecord(targetTask);
                        if (top != null) {
                            if (intent.getComponent().equals(
                                    top.componentName)) {
                                deliverNewIntent(
                                        top,
                                        sourceRecord != null ? sourceRecord.componentName
                                                .getPackageName()
                                                : CRuntime.hostContext
                                                .getPackageName(), intent);

                                if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                                    if (hasFlag(
                                            intent,
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                                        launchRequired = true;
                                    } else if (hasFlag(intent,
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            || activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                                        launchRequired = false;
                                    }
                                } else {
                                    launchRequired = false;
                                }

                            } else if ("com.tencent.mm.plugin.account.ui.WelcomeActivity"
                                    .equals(activityInfo.name)) {

                                // For this one class name the first match suppresses the launch
                                // and the next one allows it, and the pattern then repeats.
                                if (!welcomeRelaunched) {
                                    welcomeRelaunched = true;
                                    launchRequired = false;
                                } else {
                                    welcomeRelaunched = false;
                                    launchRequired = true;
                                }
                            } else {
                                launchRequired = true;
                            }
                        } else {
                            launchRequired = true;
                        }

                    } else {
                        launchRequired = true;
                    }

                }
            }
        }

        // Marks set during the decision are acted on by a single deferred pass.
        if (needAffinityCleanup) {
            scheduleCleanup();
            dumpTasks("Activity调试_taskChanged");
        }

        if (!launchRequired) {
            return null;
        }

        Intent baseIntent;

        // targetTask is non-null here, because the null case cleared launchRequired. A task with a
        // live top uses its root intent as the base. An empty task uses this intent as the base
        // and gets NEW_TASK|MULTIPLE_TASK so a fresh system task starts.
        if (getTopRecord(targetTask) != null) {
            returnTop = false;
            baseIntent = targetTask.rootIntent;
        } else {
            baseIntent = intent;
        }

        // The stub carries the numeric clear type, so the record that addRecord creates for it can
        // apply the clearing.
        Intent subIntent = buildProxyIntent(sourceRecord, callerPkg,
                callerActivity, intent, activityInfo,
                targetTask.affinity, baseIntent, clearType, needResult,
                forwardResult);

        if (subIntent != null && returnTop) {
            addFlags(subIntent, Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return subIntent;

    }

    /**
     * Works on a record not yet added to the task, and schedules cleanup itself. For TOP it marks
     * the newest instance of the component and everything above it. With no instance present,
     * nothing is marked.
     */
    private void clearTaskRecords(TaskRecord taskRecord,
                                  ActivityRecord activityRecord, ClearType clearType) {
        boolean needCleanup = false;

        if (taskRecord != null) {

            // TASK marks every record, including ones already finished. It requests cleanup only
            // when the list is not empty.
            if (clearType == ClearType.TASK) {
                for (ActivityRecord r : taskRecord.activities) {
                    r.finished = true;
                    needCleanup = true;
                }
            } else if (clearType == ClearType.ACTIVITY) {
                for (ActivityRecord r : taskRecord.activities) {
                    if (r.componentName.equals(activityRecord.componentName)) {
                            r.finished = true;
                        needCleanup = true;
                    }
                }
            } else if (clearType == ClearType.TOP) {

                // Searches down from the newest record. The index stops at the first match, or
                // goes to -1 when there is none.
                int index = taskRecord.activities.size() - 1;
                while (index >= 0) {
                    ActivityRecord r = taskRecord.activities.get(index);
                    if (r.componentName.equals(activityRecord.componentName)) {
                        break;
                    }
                    index--;
                }

                if (index >= 0) {
                    while (index < taskRecord.activities.size()) {
                        taskRecord.activities.get(index).finished = true;
                        needCleanup = true;
                        index++;
                    }

                }
            }

        }

        if (needCleanup) {
            scheduleCleanup();
        }
    }

    /**
     * Marks records but does not schedule cleanup; the return value tells the caller whether
     * anything was marked. Already-finished records still count as matches.
     */
    private boolean clearMatchingRecords(TaskRecord taskRecord,
                                         ClearType clearType, ComponentName component, boolean keepTarget) {

        boolean needCleanup = false;

        // TASK and ACTIVITY behave as in clearTaskRecords. keepTarget only affects TOP.
        if (clearType == ClearType.TASK) {
            for (ActivityRecord r : taskRecord.activities) {
                r.finished = true;
                needCleanup = true;
            }
        } else if (clearType == ClearType.ACTIVITY) {
            for (ActivityRecord r : taskRecord.activities) {
                if (r.componentName.equals(component)) {
                    r.finished = true;
                    needCleanup = true;
                }
            }
        } else if (clearType == ClearType.TOP) {

            /**
             * 从栈顶查找目标组件 并将其上方(keepTarget 为 false 时包含自身)的记录标记为结束
             */
            int index = taskRecord.activities.size() - 1;
            while (index >= 0) {
                ActivityRecord r = taskRecord.activities.get(index);
                if (r.componentName.equals(component)) {
                    break;
                }

                index--;
            }

            if (index >= 0) {
                // Example: with [A, B, C, D] and component B, the match is at index 1. keepTarget
                // true marks C and D, so B survives to receive a new intent; false also marks B.
                index = keepTarget ? index + 1 : index;
                while (index < taskRecord.activities.size()) {
                    taskRecord.activities.get(index).finished = true;
                    needCleanup = true;
                    index++;
                }
            }
        }

        return needCleanup;
    }

    /**
     * Remote failures are ignored. The callers have already decided not to launch, so a lost new
     * intent is not retried.
     */
    private void deliverNewIntent(ActivityRecord top, String resultWho,
                                  Intent intent) {

        try {
            top.process.client.newIntents(top.token, resultWho, intent);
        } catch (RemoteException e) {
        }
    }

    /**
     * Counts only live records, those not finished and not in a dead process, and compares
     * components through ComponentHelper.isSameComponent.
     */
    private boolean hasMatchingRecord(TaskRecord taskRecord,
                                      ComponentName componentName) {
        if (taskRecord == null)
            return false;

        synchronized (taskRecord.activities) {
            for (int recordIndex = taskRecord.activities.size() - 1; recordIndex >= 0; recordIndex--) {
                ActivityRecord r = taskRecord.activities.get(recordIndex);

                if (!r.finished && !r.process.dead
                        && ComponentHelper.isSameComponent(componentName, r.componentName)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * 构造意图 协议目标Activity
     */
    private Intent buildProxyIntent(ActivityRecord record, String callerPkg,
                                    String callerActivity, Intent intent, ActivityInfo target,
                                    String tAffinity, Intent oriBaseIntent, ClearType clearType,
                                    boolean needResult, boolean forwardResult) {

        // The source task id is 0 when there is no source record. A negative process id from
        // getCPid makes the whole method return null, and each caller checks for that.
        int srcTaskId = record != null ? record.task.taskId : 0;
        int procId = CActivityManagerService.get().getCPid(target.packageName,
                target.processName, true,
                ComponentHelper.getProcessHint(target, intent));

        if (procId < 0) {
            return null;
        }

        String resultPkg;
        String resultCls;
        // Without result routing, the caller values pass through as given, even if null. With
        // routing, missing values are filled from the source record's component so the result can
        // find its way back.
        if (!forwardResult && !needResult) {
            resultPkg = callerPkg;
            resultCls = callerActivity;
        } else {
            resultPkg = callerPkg == null && record != null ? record.componentName.getPackageName() : callerPkg;
            resultCls = callerActivity == null && record != null ? record.componentName.getClassName() : callerActivity;
        }

        // Whether the target is dialog-themed is passed into the stub.
        boolean desiredDialog = ThemeAttrCache.isActivityDialog(target);

        Intent subIntent = StubIntents.createStubActivityIntent(procId, intent,
                resultPkg, resultCls, target, tAffinity, oriBaseIntent,
                desiredDialog, clearType.ordinal(), srcTaskId);

        // FORWARD_RESULT and RESET_TASK_IF_NEEDED are copied from the guest intent onto the stub;
        // any other guest flag is left off.
        int flags = intent.getFlags();
        int subFlags = flags & (Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (subFlags != 0) {
            ComponentHelper.addFlags(subIntent, subFlags);
        }

        return subIntent;
    }

    /**
     * Adds to the first intent only those two bits taken from the second. Example: a source with
     * FORWARD_RESULT|NEW_TASK adds only FORWARD_RESULT.
     */
    public static void copyLaunchFlags(Intent origin, Intent components) {
        int copyFlags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        addFlags(origin, (components.getFlags() & copyFlags));
    }

    /**
     * Returns flags with every bit of the mask cleared.
     */
    public static int clearFlagBits(int flags, int bits) {
        return flags & ~bits;
    }

    public static void removeFlags(Intent intent, int bits) {
        intent.setFlags(clearFlagBits(intent.getFlags(), bits));
    }

    /**
     * True when any bit of the mask is set, not all of them. Example: the mask
     * NEW_TASK|MULTIPLE_TASK against flags holding only NEW_TASK gives true.
     */
    public static boolean containsFlagBits(int flags, int bits) {
        return (flags & bits) != 0;
    }

    public static boolean hasFlag(Intent intent, int bits) {
        return containsFlagBits(intent.getFlags(), bits);
    }

    /**
     * Replaces the flags with their union with bits. Existing bits are kept.
     */
    public static void addFlags(Intent intent, int bits) {
        intent.setFlags(intent.getFlags() | bits);
    }

    /**
     * 将其他任务中亲和性相同且允许任务重定位的Activity 标记为结束
     */
    private boolean markAffinityRecords(TaskRecord taskRecord, String affinity) {
        // Records are only marked here; callers decide whether to schedule cleanup. A null target
        // task excludes no task from the scan.
        boolean affinityChanged = false;
        for (int index = 0; index < this.taskRecords.size(); index++) {
            TaskRecord task = this.taskRecords.valueAt(index);
            // The target task itself is skipped, so its own activities are not marked.
            if (task != taskRecord) {
                for (ActivityRecord candidateRecord : task.activities) {
                    if ((candidateRecord.flags & ActivityInfo.FLAG_ALLOW_TASK_REPARENTING) != 0
                            && TextUtils.equals(candidateRecord.affinity,
                            affinity)) {
                        candidateRecord.finished = true;
                        affinityChanged = true;
                    }
                }
            }
        }
        return affinityChanged;
    }

    /**
     * Variant where the caller supplies the task and the source record directly. It never starts
     * an activity or delivers a new intent; apart from moving the target forward, it only returns
     * a stub, and null only when no process can be assigned.
     */
    public Intent startActivityDirect(TaskRecord taskRecord,
                                      ActivityRecord top, String callerPkg, String callerActivity, Intent intent,
                                      ActivityInfo activityInfo, Bundle options, int requestCode) {

        TaskType taskType = TaskType.CURRENT;
        ClearType clearType = ClearType.NOTHING;

        boolean needResult = false;
        // needResult follows the same rule as in startActivityLocked.
        if (requestCode >= 0 && !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
                && !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            needResult = true;
        }

        boolean forwardResult = hasFlag(intent,
                Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // Activities whose class name ends with this suffix skip all flag and mode handling. They
        // stay CURRENT with NOTHING, so a null task gives a fresh-task stub and a given task is
        // reused as is.
        if (!activityInfo.name
                .endsWith(".tiktokapi.TikTokEntryActivity")) {
            if (intent.getComponent() == null) {
                intent.setComponent(new ComponentName(activityInfo.packageName,activityInfo.name));
            }

            // NEW_TASK is forced for a singleInstance source task here as well.
            if (taskRecord != null
                    && taskRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
                removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                clearType = ClearType.TOP;
            }

            if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                if (newTask) {
                    clearType = ClearType.TASK;
                } else {
                    removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int documentLaunchMode = activityInfo.documentLaunchMode;
                // Here INTO_EXISTING marks the whole document task with TASK. startActivityLocked
                // uses TOP for the same mode.
                if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                    clearType = ClearType.TASK;
                    taskType = TaskType.DOCUMENT;
                } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                    taskType = TaskType.MULTIPLE;
                }
            }

            boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            if (newTask) {
                boolean multiTask = hasFlag(intent,
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                if (multiTask) {
                    taskType = TaskType.MULTIPLE;
                } else {
                    taskType = TaskType.AFFINITY;
                }
            }

            int activityLaunchMode = activityInfo.launchMode;
            if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                // singleTask keeps a TASK choice that came from CLEAR_TASK with NEW_TASK;
                // otherwise it clears to the existing instance.
                clearType = clearType == ClearType.TASK ? ClearType.TASK : ClearType.TOP;

                boolean multiTask = hasFlag(intent,
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                if (multiTask) {
                    taskType = TaskType.MULTIPLE;
                } else {
                    taskType = TaskType.AFFINITY;
                }
            } else if (activityLaunchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                // singleInstance clears to its instance and is found by its unique affinity key.
                clearType = ClearType.TOP;
                taskType = TaskType.AFFINITY;
            }

            // REORDER_TO_FRONT with nothing else to clear again becomes ACTIVITY.
            if (clearType == ClearType.NOTHING
                    && hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) {
                clearType = ClearType.ACTIVITY;
            }

            // A start with no given task falls back to an affinity lookup.
            if (taskRecord == null && taskType == TaskType.CURRENT) {
                taskType = TaskType.AFFINITY;
            }

        }


        // Key used both to find the target task and, when none is found, as the new task's
        // affinity.
        String taskAffinity = getTaskAffinity(activityInfo);
        TaskRecord targetTask = null;
        if (taskType == TaskType.AFFINITY) {
            targetTask = findTaskByAffinity(taskAffinity);
        } else if (taskType == TaskType.DOCUMENT) {
            targetTask = findDocumentTask(intent);
        } else if (taskType == TaskType.CURRENT) {
            targetTask = taskRecord;
        }

        boolean needAffinityCleanup = false;
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            needAffinityCleanup = markAffinityRecords(targetTask, taskAffinity);
        }

        // With no target, RESET_TASK_IF_NEEDED is added to the guest intent, and buildProxyIntent
        // then copies it onto the stub. No source record is passed, so the source task id is 0.
        if (targetTask == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return buildProxyIntent(null, callerPkg, callerActivity, intent,
                    activityInfo, taskAffinity, intent, ClearType.NOTHING,
                    needResult, forwardResult);
        }

        // The target is moved forward before any cleanup is scheduled, and the stub is built after
        // that.
        activityManager.moveTaskToFront(targetTask.taskId, 0);

        if (needAffinityCleanup) {
            scheduleCleanup();
        }

        // Used only to choose the base intent. The stub's source is still the supplied top record.
        ActivityRecord sourceRecord = getTopRecord(targetTask);
        boolean addTask = sourceRecord == null;

        Intent proxyIntent;
        // An empty target uses this intent as the base and gets new-task flags. A live target uses
        // its root intent.
        if (addTask) {
            proxyIntent = buildProxyIntent(top, callerPkg, callerActivity, intent,
                    activityInfo, targetTask.affinity, intent, clearType,
                    needResult, forwardResult);
        } else {
            proxyIntent = buildProxyIntent(top, callerPkg, callerActivity, intent,
                    activityInfo, targetTask.affinity, targetTask.rootIntent,
                    clearType, needResult, forwardResult);
        }

        if (proxyIntent != null && addTask) {
            addFlags(proxyIntent, Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return proxyIntent;
    }

    /**
     * Returns the themeId of the record at offset from the token's record, or -1. Example: in [A,
     * B, C] with the token on C, offset -1 gives B's theme, and offset +1 gives index 3, which is
     * out of range, so -1.
     */
    public int getAdjacentRecordId(int taskId, IBinder token, int offset,
                                   boolean ignoreProcess) {
        synchronized (taskRecords) {
            TaskRecord taskRecord = taskRecords.get(taskId);
            if (taskRecord != null) {
                int size = taskRecord.activities.size();
                for (int index = size - 1; index >= 0; index--) {
                    ActivityRecord record = taskRecord.activities.get(index);
                    if (record.token == token) {
                        // Finished and dead records still occupy positions, so they count toward
                        // the offset.
                        int activityIndex = index + offset;
                        if (activityIndex < 0 || activityIndex >= size) {
                            return -1;
                        }
                        ActivityRecord adjacent = taskRecord.activities
                                .get(activityIndex);
                        // With the flag set, a neighbour from another package gives -1.
                        if (ignoreProcess
                                && !TextUtils.equals(
                                record.componentName.getPackageName(),
                                adjacent.componentName.getPackageName())) {
                            return -1;
                        }
                        return adjacent.themeId;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * True only for a non-null component in the host package.
     */
    private boolean isHostComponent(ComponentName component) {
        return component != null
                && TextUtils.equals(component.getPackageName(),
                CRuntime.hostPkgName);
    }

    /**
     * 过滤并修正宿主的最近任务列表
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {

        // Fetches every entry and trims to maxNum only after filtering, so removed entries do not
        // shrink the result below maxNum.
        List<ActivityManager.RecentTaskInfo> result = activityManager
                .getRecentTasks(Integer.MAX_VALUE, flags);
        synchronized (taskRecords) {
            Iterator<ActivityManager.RecentTaskInfo> itemIterator = result.iterator();
            while (itemIterator.hasNext()) {

                ActivityManager.RecentTaskInfo item = itemIterator.next();
                // An id of -1 marks an entry with no running task. It is kept only on Android 6
                // and later, when neither its base nor its top is a host component and its base
                // intent unwraps to a guest intent.
                if (item.id == -1) {
                    if (isHostComponent(item.origActivity)) {
                        item.origActivity = null;
                    }

                    if (SdkChecks.isAndroid6OrLater()
                            && !isHostComponent(item.baseActivity) && !isHostComponent(item.topActivity)) {
                        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(item.baseIntent);
                        if (stubInfo != null) {
                            item.baseIntent = stubInfo.intent;
                            continue;
                        }
                    }

                    // Entries that cannot be shown as a guest task are removed from the list
                    // handed back.
                    itemIterator.remove();
                    continue;
                }

                // Untracked ids are kept only if their base intent unwraps from a stub; otherwise
                // they are removed.
                TaskRecord taskRecord = taskRecords.get(item.id);
                if (taskRecord == null) {
                    StubIntents.StubInfo stubInfo = StubIntents
                            .parseStubInfo(item.baseIntent);
                    if (stubInfo != null) {
                        item.baseIntent = stubInfo.intent;
                        continue;
                    }
                    itemIterator.remove();
                    continue;
                }

                // The host's stub component is hidden from origActivity for tracked tasks.
                if (isHostComponent(item.origActivity)) {
                    item.origActivity = null;
                }

                // A host base component is replaced with the guest root component when the task
                // has one.
                if (SdkChecks.isAndroid6OrLater() && isHostComponent(item.baseActivity)) {
                    if (taskRecord != null && taskRecord.rootIntent != null
                            && (taskRecord.rootIntent != null && taskRecord.rootIntent.getComponent() != null)) {
                        item.baseActivity = taskRecord.rootIntent.getComponent();
                    }
                }

                // A host top component is replaced with the newest record's component, even if
                // that record is finished, or with the root component when the task is empty. With
                // neither available, the entry is left unchanged.
                if (SdkChecks.isAndroid6OrLater() && isHostComponent(item.topActivity)) {
                    if ((taskRecord == null) || ((taskRecord.rootIntent == null || taskRecord.rootIntent.getComponent() == null)
                            && taskRecord.activities.size() == 0)) {
                        continue;
                    }

                    if (taskRecord != null && taskRecord.activities.size() != 0) {
                        item.topActivity = taskRecord.activities.get(taskRecord.activities.size() - 1).componentName;
                    } else {
                        item.topActivity = taskRecord.rootIntent.getComponent();
                    }
                }
            }
        }

        // subList returns a view of the list, not a copy.
        if (result.size() > maxNum) {
            return result.subList(0, maxNum);
        }
        return result;
    }


    /**
     * 过滤并修正宿主正在运行的任务列表
     */
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        // Same approach for running tasks: every entry is fetched, then filtered, and trimmed to
        // maxNum while still locked.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        synchronized (taskRecords) {
            Iterator<ActivityManager.RunningTaskInfo> runningTaskInfo = runningTaskInfos.iterator();
            while (runningTaskInfo.hasNext()) {
                ActivityManager.RunningTaskInfo item = runningTaskInfo.next();
                // Running tasks the model does not track are removed.
                TaskRecord taskRecord = taskRecords.get(item.id);
                if (taskRecord != null) {
                    // Host stub components are replaced by guest components: the base by the root
                    // component, the top by the newest record, or by the root component when the
                    // task is empty.
                    if (isHostComponent(item.baseActivity) && taskRecord != null && taskRecord.rootIntent != null &&
                            taskRecord.rootIntent.getComponent() != null) {
                        item.baseActivity = taskRecord.rootIntent.getComponent();
                    }

                    if (isHostComponent(item.topActivity) && taskRecord != null) {
                        if ((taskRecord.rootIntent != null && taskRecord.rootIntent.getComponent() != null)
                                || (taskRecord.activities.size() != 0)) {
                            if (taskRecord.activities.size() != 0) {
                                item.topActivity = taskRecord.activities.get(taskRecord.activities.size() - 1).componentName;
                            } else {
                                item.topActivity = taskRecord.rootIntent.getComponent();
                            }
                        }
                    }

                    if (taskRecord != null) {
                        // Counts every record, including finished ones that are still waiting for
                        // cleanup.
                        item.numActivities = taskRecord.activities.size();
                    }

                } else {
                    runningTaskInfo.remove();
                }
            }

            if (runningTaskInfos.size() > maxNum) {
                return runningTaskInfos.subList(0, maxNum);
            }
        }
        return runningTaskInfos;
    }

    /**
     * Reads without the lock, unlike the other lookups.
     */
    public TaskRecord getTask(int taskId) {

        return taskRecords.get(taskId);
    }

    /**
     * True if the task has a live record, a check skipped when attach is true. Otherwise, if the
     * caller task exists, only that task decides. If not, another task whose root intent targets
     * packageName must have a live record. An unknown task id gives false.
     */
    public boolean hasActiveTask(int taskId, boolean attach, String packageName) {
        synchronized (taskRecords) {
            TaskRecord taskRecord = taskRecords.get(taskId);
            if (taskRecord != null) {
                // A live record is one that is not finished and whose process is not dead.
                if (!attach) {
                    for (int activityIndex = 0; activityIndex < taskRecord.activities
                            .size(); activityIndex++) {
                        ActivityRecord ar = taskRecord.activities
                                .get(activityIndex);
                        if (ar != null && !ar.finished
                                && !ar.process.dead) {
                            return true;
                        }
                    }
                }

                // callerTaskId was stored when the task was created. A tracked caller task ends
                // the search here, whatever the outcome.
                TaskRecord parentTaskRecord = taskRecords
                        .get(taskRecord.callerTaskId);
                if (parentTaskRecord != null) {
                    for (int activityIndex = 0; activityIndex < parentTaskRecord.activities
                            .size(); activityIndex++) {
                        ActivityRecord ar = parentTaskRecord.activities
                                .get(activityIndex);
                        if (ar != null && !ar.finished
                                && !ar.process.dead) {
                            return true;
                        }
                    }
                } else {
                    // The task's own id is skipped. A root intent matches when either its package
                    // or its component's package equals packageName.
                    for (int index = 0; index < taskRecords.size(); index++) {
                        int key = taskRecords.keyAt(index);
                        if (taskId != key) {
                            TaskRecord tr = taskRecords.valueAt(index);
                            if (tr.rootIntent != null
                                    && (TextUtils.equals(tr.rootIntent
                                    .getPackage(), packageName) || (tr.rootIntent
                                    .getComponent() != null && TextUtils
                                    .equals(tr.rootIntent.getComponent()
                                            .getPackageName(), packageName)))) {
                                for (int activityIndex = 0; activityIndex < tr.activities
                                        .size(); activityIndex++) {
                                    ActivityRecord ar = tr.activities
                                            .get(activityIndex);
                                    if (ar != null && !ar.finished
                                            && !ar.process.dead) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Handles only message 0, which scheduleCleanup sends; other codes are ignored.
     */
    private class StackHandler extends Handler {
        public StackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message runs one full cleanup pass under the taskRecords lock.
            switch (msg.what) {
                case 0: {
                    cleanupDeadRecords();
                    break;
                }
            }
        }

    }
}
