package com.py.chaos.jobs;

import android.content.Intent;

import com.py.chaos.Device;
import com.py.chaos.PlugSplash;
import com.py.chaos.plug.badge.BadgeHandler;
import com.py.chaos.plug.badge.BadgeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A clone's launcher badge: its badge broadcast goes to the host as a count, which the host shows on its own launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class CloneBadgeTest {

    @Test
    public void aClonesBadgeCountShowsOnTheHostsLauncherIcon() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        // what the framework's ActivityManager.getService() answers on a device (Robolectric's answers its own)
        Object am = ref.android.util.Singleton.mInstance.get(ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get());
        Method broadcast = null;
        for (Method m : am.getClass().getMethods()) {
            if (m.getName().equals("broadcastIntentWithFeature")) {
                broadcast = m;
            }
        }
        Object[] args = new Object[broadcast.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = broadcast.getParameterTypes()[i];
            args[i] = type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }
        for (int count : new int[]{5, 7}) {
            args[2] = new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", count)
                    .putExtra("badge_count_package_name", "com.example.clone").putExtra("badge_count_class_name", "com.example.clone.MainActivity");
            assertEquals(0, broadcast.invoke(am, args));
        }

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals(7, last.getIntExtra("badge_count", 0));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), last.getStringExtra("badge_count_package_name"));
        assertEquals(PlugSplash.class.getName(), last.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void aBadgeNamesItsActivityRelativeOrAsAComponent() {
        BadgeHandler.BadgeSpec spec = new BadgeHandler.GenericBadgeCount();
        BadgeInfo relative = spec.parse(new Intent().putExtra("badge_count_package_name", "p").putExtra("badge_count_class_name", ".A"));
        assertEquals("p/p.A", relative.getPackageName() + "/" + relative.getClassName());
        BadgeInfo component = spec.parse(new Intent().putExtra("badge_count_class_name", "q/.B").putExtra("badge_count", 2));
        assertEquals("q/q.B=2", component.getPackageName() + "/" + component.getClassName() + "=" + component.getCount());
        BadgeInfo num = new BadgeHandler.NotificationNumBadge().parse(new Intent().putExtra("packageName", "r")
                .putExtra("className", ".C").putExtra("notificationNum", 3));
        assertEquals("r/r.C=3", num.getPackageName() + "/" + num.getClassName() + "=" + num.getCount());
    }
}
