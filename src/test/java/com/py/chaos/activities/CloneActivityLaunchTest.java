package com.py.chaos.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Fragment;
import android.app.IActivityClientController;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;

import com.py.chaos.Device;
import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.activity.ActivityRecord;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.activity.CTaskStack;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.hook.android.app.ActivityTaskHook;
import com.py.chaos.plug.hook.android.app.InstrumentationProxy;
import com.py.chaos.plug.hook.android.hardware.CameraStub;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.stub.ParentAppProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clone's activities run from stub activities: made by InstrumentationProxy from the stub intent, kept in the
 * host's task stack, a second one started through the hooked activity task service for a result that reaches the first.
 * The system's part is played here: it binds the host's daemon, launches each stub intent, hands the clone's calls to
 * the installed hooks as Android 15's framework does, and delivers the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneActivityLaunchTest {

    private static final String PKG = "com.example.clone";

    public static class ResultFragment extends Fragment {
        int requestCode = -1;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /** statics outlive a Robolectric test: the splash ends at once in a process that launched the clone already, and the
     * proxy Instrumentation stands in the ActivityThread of the test that made it */
    @Before
    public void newDevice() {
        ReflectionHelpers.setField(PlugManager.getInstance(), "launchState", -1);
        ReflectionHelpers.setStaticField(InstrumentationProxy.class, "instance", null);
    }

    @Test
    public void cloneActivitiesRunFromStubsWithTheirTaskAndResult() throws Throwable {
        Intent mainStub = Device.launchClone();
        Context app = RuntimeEnvironment.getApplication();
        Device.enterCloneProcess();

        Activity main = startStub(mainStub);
        assertEquals(PKG + ".MainActivity", main.getClass().getName());
        assertEquals(PKG + ".MainActivity", main.getIntent().getComponent().getClassName());
        IBinder mainToken = token(main);
        assertTrue(PlugManager.getInstance().getLaunchInfo(mainToken).activity == main);

        // the clone starts its second activity for a result (from a fragment that takes it), as Instrumentation does
        ResultFragment fragment = new ResultFragment();
        main.getFragmentManager().beginTransaction().add(fragment, "result").commitNow();
        String who = (String) field(Fragment.class, "mWho").get(fragment);
        Intent request = new Intent().setComponent(new ComponentName(PKG, PKG + ".SecondActivity"));
        Object[] args = {null, PKG, null, request, null, mainToken, who, 7, 0, null, null};
        ActivityTaskHook.instance.invoke(ActivityTaskHook.instance.getServiceProxy(), startActivity(), args);
        Intent secondStub = (Intent) args[3];
        assertEquals(ActionNames.activityStubPrefix + "0", secondStub.getComponent().getClassName());
        assertEquals(0, secondStub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity second = startStub(secondStub);
        IBinder secondToken = token(second);
        assertEquals(PKG + ".SecondActivity", second.getClass().getName());
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), controller().getCallingActivity(secondToken));

        // the system's tasks show the stub; the host lists the clone's task with both activities
        List<ActivityManager.RunningTaskInfo> tasks = tasks(main, mainStub);
        assertEquals(1, tasks.size());
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), tasks.get(0).baseActivity);
        assertEquals(new ComponentName(PKG, PKG + ".SecondActivity"), tasks.get(0).topActivity);
        assertEquals(2, tasks.get(0).numActivities);

        // the second finishes with a result: Activity.finish hands it to ActivityClient, the system delivers it
        Intent data = new Intent().putExtra("answer", 42);
        second.setResult(Activity.RESULT_OK, data);
        controller().finishActivity(secondToken, Activity.RESULT_OK, data, 0);
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).sendActivityResult(mainToken, who, 7, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        assertEquals(7, fragment.requestCode);
        assertEquals(Activity.RESULT_OK, fragment.resultCode);
        assertEquals(42, fragment.data.getIntExtra("answer", 0));

        controllers.get(1).pause().stop().destroy();
        assertNull(PlugManager.getInstance().getLaunchInfo(secondToken));
        tasks = tasks(main, mainStub);
        assertEquals(1, tasks.get(0).numActivities);
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), tasks.get(0).topActivity);
    }

    @Test
    public void theHostStartsActivitiesIntoTheTaskTheyBelongToAndClearsOnlyWhatTheLaunchAsks() throws Throwable {
        Intent mainStub = Device.launchClone();
        Device.enterCloneProcess();
        Activity main = startStub(mainStub);
        CTaskStack stack = ReflectionHelpers.getField(CActivityManagerService.get(), "taskStack");
        ActivityRecord root = stack.getTask(main.getTaskId()).activities.get(0);
        ComponentName secondName = new ComponentName(PKG, PKG + ".SecondActivity");
        ActivityInfo second = new ActivityInfo(PlugManager.getInstance().getLaunchInfo(token(main)).activityInfo);
        second.name = secondName.getClassName();

        // another task of another affinity, under its top a reparentable activity of the clone's affinity
        IBinder otherToken = new Binder();
        stack.addRecord(root.process, otherToken, secondName, 0, 0, "other", "other", 99, new Intent().setComponent(secondName), 0, 0, 0);
        ActivityRecord reparentable = new ActivityRecord(stack.getTask(99), root.process, secondName, new Binder(), PKG,
                ActivityInfo.FLAG_ALLOW_TASK_REPARENTING, 0, 0);
        stack.getTask(99).activities.add(0, reparentable);

        // startActivities without a new task stays in the caller's task: the caller gets the stubs to start itself
        Intent[] stubs = stack.startActivities(root.process, otherToken, new Intent[]{new Intent().setComponent(secondName)},
                new ActivityInfo[]{second}, null);
        assertNotNull(stubs);
        assertEquals(ActionNames.activityStubPrefix + "0", stubs[0].getComponent().getClassName());

        // a new task of the clone's affinity: its top activity starts the stub; an ordinary launch reparents nothing
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent newTask = new Intent().setComponent(secondName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(stack.startActivityFromClient(root.process, otherToken, null, null, newTask, second, null, -1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActionNames.activityStubPrefix + "0", started.getComponent().getClassName());
        assertFalse(reparentable.finished);

        // a singleTask activity started into the clone's task clears from its own record up, not the task's root
        second.launchMode = ActivityInfo.LAUNCH_SINGLE_TASK;
        Intent bridge = CActivityManagerService.get().createStubBridge(null, null, new Intent().setComponent(secondName), second, null, -1);
        stack.addRecord(root.process, new Binder(), secondName, 0, second.launchMode, PKG, PKG, main.getTaskId(), null,
                StubIntents.parseStubInfo(bridge).clearTarget, 0, 0);
        assertFalse(root.finished);
        // the next test's clone finds a task stack of its own
        stack.taskRecords.clear();
    }

    @Test
    public void fakeCameraAnswersTheClonesCaptureWithTheHostsPicture() throws Throwable {
        VirtualDevice parentDevice = ParentAppProvider.device;
        ParentAppProvider.device = new VirtualDevice();
        ReflectionHelpers.setField(ParentAppProvider.device, "fakeCamera", true);
        try {
            Device.launchClone();
            Device.enterCloneProcess();
            assertEquals(Activity.RESULT_CANCELED, capture().getResultCode());

            // the host hands the clone's process p0 a picture (what picks it lies outside this program)
            Bitmap picture = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            CActivityManagerService.get().updateClientFakeCameraBitmap(0, picture);
            ShadowActivity camera = capture();
            assertEquals(Activity.RESULT_OK, camera.getResultCode());
            Bitmap thumbnail = camera.getResultIntent().getParcelableExtra("data");
            assertEquals(256, thumbnail.getWidth());
            assertEquals(128, thumbnail.getHeight());
            assertEquals(Color.RED, thumbnail.getPixel(100, 60));

            // a video capture with an output location is not answered with the picture
            Uri clip = Uri.parse("content://media/external/video/media/1");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(clip, written);
            Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, clip);
            Intent started = new Intent(RuntimeEnvironment.getApplication(), CameraStub.FakeCameraActivity.class).putExtra("stub.intent", video);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(CameraStub.FakeCameraActivity.class, started).setup().get()).getResultCode());
            assertEquals(0, written.size());
        } finally {
            ParentAppProvider.device = parentDevice;
        }
    }

    /** the clone asks for a photo through its hooked startActivity; the system starts the intent that the hook put in its place */
    private static ShadowActivity capture() throws Throwable {
        Object[] args = {null, PKG, null, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), null, null, null, 1, 0, null, null};
        ActivityTaskHook.instance.invoke(ActivityTaskHook.instance.getServiceProxy(), startActivity(), args);
        Intent started = (Intent) args[3];
        assertEquals(CameraStub.FakeCameraActivity.class.getName(), started.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(CameraStub.FakeCameraActivity.class, started).setup().get());
    }

    private static Method startActivity() {
        Method startActivity = null;
        for (Method m : IActivityTaskManager.class.getMethods()) {
            if (m.getName().equals("startActivity")) {
                startActivity = m;
            }
        }
        return startActivity;
    }

    /** the system's task of the stub, as the host shows it to the clone's getRunningTasks (Android 15's getTasks through the hook) */
    private static List<ActivityManager.RunningTaskInfo> tasks(Activity main, Intent mainStub) throws Exception {
        ActivityManager.RunningTaskInfo systemTask = new ActivityManager.RunningTaskInfo();
        systemTask.id = main.getTaskId();
        systemTask.baseActivity = systemTask.topActivity = mainStub.getComponent();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(systemTask));
        // what the framework's ActivityTaskManager.getService() answers on a device (Robolectric's answers its own)
        IActivityTaskManager service = (IActivityTaskManager) ref.android.util.Singleton.mInstance.get(
                ref.android.app.ActivityTaskManager.IActivityTaskManagerSingleton.get());
        return service.getTasks(10, false, false, -1);
    }

    private final List<ActivityController<Activity>> controllers = new java.util.ArrayList<>();

    /** the system launches a stub intent in the stub process: the proxy makes the clone's activity */
    private Activity startStub(Intent stub) throws Exception {
        Activity activity = InstrumentationProxy.get().newActivity(getClass().getClassLoader(), stub.getComponent().getClassName(), stub);
        controllers.add(ActivityController.of(activity, stub).setup());
        return activity;
    }

    /** what ActivityClient calls on this Android (the hooked controller) */
    private static IActivityClientController controller() {
        return (IActivityClientController) ref.android.app.ActivityClient.getActivityClientController.invoke();
    }

    private static IBinder token(Activity activity) {
        return ref.android.app.Activity.mToken.get(activity);
    }

    private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
