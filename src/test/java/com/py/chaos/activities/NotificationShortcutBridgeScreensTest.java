package com.py.chaos.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.py.chaos.Device;
import com.py.chaos.R;
import com.py.chaos.host.notification.VNotificationManagerService;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.bridge.BridgeHelper;
import com.py.chaos.plug.bridge.StubBridgeActivity;
import com.py.chaos.plug.bridge.StubBridgePrepareActivity;
import com.py.chaos.plug.stub.ShortcutStub;
import com.py.chaos.plug.stub.StubNotificationPendingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's pass-through screens: a clone's notification tap, a home-screen shortcut, and the bridge to an app outside the clone. */
@RunWith(RobolectricTestRunner.class)
public class NotificationShortcutBridgeScreensTest {

    private static final String PKG = "com.example.clone";

    @Test
    public void aNotificationTapCancelsTheNotificationAndSendsTheClonesIntent() throws Exception {
        Device.launchClone();
        Context context = RuntimeEnvironment.getApplication();
        VNotificationManagerService nms = VNotificationManagerService.get();
        nms.createStubNotification(PKG, 7, null, null, null, null);
        Intent open = new Intent("com.example.clone.OPEN").setClassName(PKG, PKG + ".MainActivity");
        PendingIntent clones = PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent tap = nms.createNotificationProxyIntent(PKG, 7, null, "_delete", 2, clones);
        assertTrue(shadowOf(tap).isImmutable());

        Activity screen = Robolectric.buildActivity(StubNotificationPendingActivity.class, shadowOf(tap).getSavedIntent()).setup().get();
        assertEquals("com.example.clone.OPEN", Device.nextStartedActivity().getAction());
        assertNull(nms.cancelNotificationWithTag(PKG, 7, null)); // already cancelled by the tap
        assertTrue(screen.isFinishing());

        // the receiver's wrappers of two notifications stay apart: the later one leaves the earlier one in force
        PendingIntent first = nms.createNotificationProxyIntent(PKG, 7, null, "_all", 1, clones);
        PendingIntent second = nms.createNotificationProxyIntent(PKG, 8, null, "_all", 1, clones);
        assertFalse(shadowOf(first).isCanceled());
        assertEquals(7, shadowOf(first).getSavedIntent().getIntExtra("notification_id", 0));
        assertEquals(8, shadowOf(second).getSavedIntent().getIntExtra("notification_id", 0));

        // an intent that names no clone is refused
        Activity bare = Robolectric.buildActivity(StubNotificationPendingActivity.class,
                new Intent(context, StubNotificationPendingActivity.class).putExtra("pendingintent", clones)).setup().get();
        assertNull(Device.nextStartedActivity());
        assertTrue(bare.isFinishing());
    }

    @Test
    public void aShortcutStartsOnlyAClonedApp() throws Exception {
        Device.launchClone();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, PKG + ".MainActivity");
        Activity shortcut = Robolectric.buildActivity(ShortcutStub.class,
                new Intent(context, ShortcutStub.class).putExtra("stub.intent", main.toUri(0))).setup().get();
        assertClonesMain(Device.nextStartedActivity());
        assertTrue(shortcut.isFinishing());

        Intent foreign = new Intent(Intent.ACTION_MAIN).setClassName("com.example.other", "com.example.other.Main");
        Activity refused = Robolectric.buildActivity(ShortcutStub.class,
                new Intent(context, ShortcutStub.class).putExtra("stub.intent", foreign.toUri(0))).setup().get();
        assertNull(Device.nextStartedActivity());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void theBridgeOpensAnOuterAppOnlyWhereItIsCloned() throws Exception {
        Device.launchClone();
        Context context = RuntimeEnvironment.getApplication();
        // the outer device's app that a clone elsewhere asked for: it is cloned here
        ActivityInfo target = new ActivityInfo();
        target.packageName = PKG;
        target.name = PKG + ".MainActivity";
        Intent bridge = BridgeHelper.createBridgeIntent(new Intent().setClassName(PKG, PKG + ".MainActivity"), -1, null, target, null);
        bridge.setClassName(context.getPackageName(), StubBridgeActivity.class.getName());
        ActivityController<StubBridgeActivity> running = Robolectric.buildActivity(StubBridgeActivity.class, bridge).setup();
        assertClonesMain(Device.nextStartedActivity());
        assertTrue(running.get().isFinishing());
        // a second request to the same screen opens what that one asks for
        Intent second = BridgeHelper.createBridgeIntent(new Intent("com.example.clone.OPEN").setClassName(PKG, PKG + ".MainActivity"), -1, null, target, null);
        running.newIntent(second.setClassName(context.getPackageName(), StubBridgeActivity.class.getName()));
        assertEquals("com.example.clone.OPEN", StubIntents.parseStubInfo(Device.nextStartedActivity()).intent.getAction());

        // an app that is not cloned here: asks to log it in first and leaves
        installApp("com.example.other");
        target.packageName = "com.example.other";
        target.name = "com.example.other.Main";
        bridge = BridgeHelper.createBridgeIntent(new Intent().setClassName("com.example.other", "com.example.other.Main"), -1, null, target, null);
        bridge.setClassName(context.getPackageName(), StubBridgeActivity.class.getName());
        Activity screen = Robolectric.buildActivity(StubBridgeActivity.class, bridge).create().get();
        assertNull(Device.nextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please login"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBridgeChooserOpensTheOuterAppOnlyForAnAuthorizedShare() throws Exception {
        Device.launchClone();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Device.enterCloneProcess(); // the chooser runs in the clone's process
        installApp("com.tencent.mm");
        ActivityInfo target = new ActivityInfo();
        target.packageName = "com.tencent.mm";
        target.name = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
        Intent login = new Intent().setClassName(target.packageName, target.name);
        Intent prepare = BridgeHelper.createBridgeIntent(login, -1, null, target, null);
        assertEquals(StubBridgePrepareActivity.class.getName(), prepare.getComponent().getClassName());

        Activity chooser = Robolectric.buildActivity(StubBridgePrepareActivity.class, prepare).setup().get();
        ViewGroup line = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.app_icon_content)).getChildAt(0);
        assertEquals(1, line.getChildCount()); // the outer app itself: no other host cloned it
        line.getChildAt(0).performClick(); // a plain login is not an authorized share: refused
        assertNull(Device.nextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("authorized login"));
        assertFalse(chooser.isFinishing());

        Intent share = new Intent(login).putExtra("_wxapi_command_type", 2);
        chooser = Robolectric.buildActivity(StubBridgePrepareActivity.class,
                BridgeHelper.createBridgeIntent(share, -1, null, target, null)).setup().get();
        line = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.app_icon_content)).getChildAt(0);
        line.getChildAt(0).performClick();
        Intent started = Device.nextStartedActivity();
        assertEquals(login.getComponent(), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(chooser.isFinishing());

        // an outer app that is not on the device: no chooser, the screen leaves
        target.packageName = "com.example.gone";
        chooser = Robolectric.buildActivity(StubBridgePrepareActivity.class,
                BridgeHelper.createBridgeIntent(new Intent().setClassName(target.packageName, target.name), -1, null, target, null)).setup().get();
        assertTrue(chooser.isFinishing());
    }

    /** a stub of the host that runs the clone's main activity */
    private static void assertClonesMain(Intent started) {
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), started.getComponent().getPackageName());
        assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), StubIntents.parseStubInfo(started).intent.getComponent());
    }

    private static PackageInfo installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg.equals("com.tencent.mm") ? "com.tencent.mm.plugin.base.stub.WXEntryActivity" : pkg + ".Main";
        main.exported = true;
        main.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{main};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }
}
