package com.py.chaos.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.py.chaos.Device;
import com.py.chaos.PlugSplash;
import com.py.chaos.PluginSafeActivity;
import com.py.chaos.R;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.stub.IntentResolverActivity;
import com.py.chaos.stub.ParentAppProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's screens around a clone's start: the lock screen's PIN and the chooser of the app that opens an intent. */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {

    private static final int[] PINS = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9};

    @After
    public void unlock() throws Exception {
        ParentAppProvider.lockPin = null;
        locked().setBoolean(ParentAppProvider.device, false);
    }

    @Test
    public void theLockScreenRefusesAWrongPinAndLetsTheRightOneBackToTheStart() throws Exception {
        ParentAppProvider.lockPin = "1234";
        locked().setBoolean(ParentAppProvider.device, true);
        Intent lock = Device.launchClone();
        assertEquals(PluginSafeActivity.class.getName(), lock.getComponent().getClassName());
        PluginSafeActivity safe = Robolectric.buildActivity(PluginSafeActivity.class, lock).setup().get();

        enter(safe, "1235");
        assertNull(Device.nextStartedActivity());
        assertFalse(safe.isFinishing());

        enter(safe, "1234");
        Intent splash = Device.nextStartedActivity();
        assertEquals(PlugSplash.class.getName(), splash.getComponent().getClassName());
        assertFalse(splash.getBooleanExtra("checkPwd", true));
        assertTrue(safe.isFinishing());
    }

    @Test
    public void theResolverListsTheMatchingAppsAndAlwaysOpensThePickedOne() throws Exception {
        Device.launchClone(); // a clone process asks for the resolver
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, app("com.example.one", "One"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, app("com.example.two", "Two"));

        IntentResolverActivity resolver = Robolectric.buildActivity(IntentResolverActivity.class,
                StubIntents.createResolverIntent(new Intent(view), IntentResolverActivity.class.getName(), null)).setup().get();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, list.getAdapter().getCount());
        resolver.alwaysUseCheckBox.setChecked(true);
        shadowOf(list).performItemClick(1);

        Intent started = shadowOf(resolver).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.two", "com.example.two.Viewer"), started.getComponent());
        assertEquals(Uri.parse("https://example.com/page"), started.getData());
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> preferred = new ArrayList<>();
        context.getPackageManager().getPreferredActivities(filters, preferred, null);
        assertEquals(new ComponentName("com.example.two", "com.example.two.Viewer"), preferred.get(0));
        assertTrue(filters.get(0).hasDataScheme("https"));
        assertTrue(resolver.isFinishing());
    }

    private static ResolveInfo app(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Viewer";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        ri.filter = new IntentFilter(Intent.ACTION_VIEW);
        ri.filter.addDataScheme("https");
        ri.filter.addDataAuthority("example.com", null);
        ri.match = IntentFilter.MATCH_CATEGORY_HOST;
        return ri;
    }

    private static void enter(PluginSafeActivity safe, String pin) {
        for (char c : pin.toCharArray()) {
            safe.findViewById(PINS[c - '0']).performClick();
        }
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static Field locked() throws Exception {
        Field f = VirtualDevice.class.getDeclaredField("locked");
        f.setAccessible(true);
        return f;
    }
}
