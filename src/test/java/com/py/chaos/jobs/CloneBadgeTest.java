package com.py.chaos.jobs;

import android.content.Intent;

import com.py.chaos.Device;
import com.py.chaos.host.ipc.ICActivityManager;
import com.py.chaos.plug.badge.BadgeHandler;
import com.py.chaos.plug.badge.BadgeInfo;
import com.py.chaos.plug.manager.PlugManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A clone's launcher badge: its badge broadcast goes to the host as a count instead of to the system. */
@RunWith(RobolectricTestRunner.class)
public class CloneBadgeTest {

    @Test
    public void aClonesBadgeBroadcastReachesTheHostAsACount() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        List<String> reported = new ArrayList<>();
        ICActivityManager host = PlugManager.getInstance().bindDaemon();
        ReflectionHelpers.setField(PlugManager.getInstance(), "service", Proxy.newProxyInstance(ICActivityManager.class.getClassLoader(),
                new Class<?>[]{ICActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportBadgerPackage")) {
                        reported.add(args[0] + "/" + args[1] + "=" + args[2]);
                    }
                    try {
                        return method.invoke(host, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));

        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 5)
                .putExtra("badge_count_package_name", "com.example.clone").putExtra("badge_count_class_name", "com.example.clone.MainActivity");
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
        args[2] = badge;
        assertEquals(0, broadcast.invoke(am, args));
        assertEquals("[com.example.clone/com.example.clone.MainActivity=5]", reported.toString());
    }

    @Test
    public void aBadgeNamesItsActivityRelativeOrAsAComponent() {
        BadgeHandler.BadgeSpec spec = new BadgeHandler.GenericBadgeCount();
        BadgeInfo relative = spec.parse(new Intent().putExtra("badge_count_package_name", "p").putExtra("badge_count_class_name", ".A"));
        assertEquals("p/p.A", relative.getPackageName() + "/" + relative.getClassName());
        BadgeInfo component = spec.parse(new Intent().putExtra("badge_count_class_name", "q/.B").putExtra("badge_count", 2));
        assertEquals("q/q.B=2", component.getPackageName() + "/" + component.getClassName() + "=" + component.getCount());
    }
}
