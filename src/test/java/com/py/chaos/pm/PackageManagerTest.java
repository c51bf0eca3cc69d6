package com.py.chaos.pm;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.Binder;
import android.os.IInterface;

import com.py.chaos.Device;
import com.py.chaos.PlugSplash;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.host.pm.HostPackageManager;
import com.py.chaos.host.pm.PackageParserBase;
import com.py.chaos.host.pm.VirtualPackageManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CPackageLite;
import com.py.chaos.parcel.CReceiverInfo;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.packagemanager.PackageManagerHook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The host's package manager for clones: install, list, resolve from the clone, per-component state, uninstall. */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {
    static final String PKG = "com.example.clone";
    static final ComponentName SECOND = new ComponentName(PKG, "com.example.clone.SecondActivity");

    /** the splash ends at once in a process that launched the clone already; statics outlive a Robolectric test */
    @Before
    @After
    public void notLaunched() {
        ReflectionHelpers.setField(PlugManager.getInstance(), "launchState", -1);
    }

    @Test
    public void aCloneIsInstalledListedResolvedDisabledAndUninstalled() throws Exception {
        assertNotNull(Device.launchClone());
        CPackageManagerService pms = CPackageManagerService.get();
        CPackageLite installed = pms.getCPackage(PKG);
        assertEquals(3, installed.versionCode);

        // the installed apk parsed with all its components (PackageParserAdapter on SDK 35)
        String apk = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(PKG, 0).publicSourceDir;
        PackageParserBase parser = PackageParserBase.create(RuntimeEnvironment.getApplication(), apk, 1);
        assertEquals(PKG, parser.getPackageInfo(0).applicationInfo.processName);
        assertEquals(3, parser.getActivityInfos().size()); // with the framework's synthetic AppDetailsActivity
        assertTrue(parser.getServiceInfos().stream().anyMatch(service -> service.name.equals("com.example.clone.EchoService")));
        assertEquals("com.example.clone.data", parser.getProviderInfos().get(0).authority);
        assertEquals("com.example.clone.PingReceiver", parser.getReceiverActivityInfos().get(0).name);
        List<CReceiverInfo> receivers = pms.queryStaticReceivers(PKG, PKG);
        assertEquals("com.example.clone.PingReceiver", receivers.get(0).component.getClassName());

        // from the clone's process, through the hooked IPackageManager
        Device.enterCloneProcess();
        IPackageManager ipm = (IPackageManager) ref.android.app.ActivityThread.sPackageManager.get();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        assertEquals("com.example.clone.MainActivity", ipm.resolveIntent(launcher, null, 0L, 0).activityInfo.name);

        ipm.setComponentEnabledSetting(SECOND, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP, 0, PKG);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ipm.getComponentEnabledSetting(SECOND, 0));
        assertEquals(Boolean.FALSE, pms.getCPackage(PKG).componentStates.get(SECOND.getClassName()));
        ipm.setComponentEnabledSetting(SECOND, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP, 0, PKG);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, ipm.getComponentEnabledSetting(SECOND, 0));

        pms.uninstallPackage(PKG);
        assertNull(pms.getCPackage(PKG));
        assertNull(PluginPackageManager.getInstance().getPackageLite(PKG));
    }

    @Test
    public void aDisabledComponentIsHiddenFromTheCloneUnlessDisabledOnesAreAsked() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        PluginPackageManager.getInstance().setComponentEnabled(SECOND, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        IPackageManager hooked = hookOverSystem();

        assertNull(hooked.getActivityInfo(SECOND, 0L, 0));
        ActivityInfo info = hooked.getActivityInfo(SECOND, PackageManager.MATCH_DISABLED_COMPONENTS, 0);
        assertFalse(info.enabled);
    }

    @Test
    public void aNewVersionOfTheCloneIsReinstalledAtStartKeepingComponentStates() throws Exception {
        PackageInfo v3 = Device.installClone();
        Device.launchClone();
        CPackageManagerService.get().setComponentEnabledSetting(SECOND, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        long installTime = CPackageManagerService.get().getCPackage(PKG).installTime;
        v3.versionCode = 4;
        v3.versionName = "1.3";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(v3);
        notLaunched();

        Robolectric.buildActivity(PlugSplash.class).setup();
        assertNotNull(Device.nextStartedActivity());

        CPackageLite lite = PluginPackageManager.getInstance().getPackageLite(PKG);
        assertEquals(4, lite.versionCode);
        assertEquals("1.3", lite.versionName);
        assertEquals(installTime, lite.installTime);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PluginPackageManager.getInstance().getComponentEnabledState(SECOND));
    }

    @Test
    public void theHostAnswersForItsPackagesPermissionsAndTheClonesComponents() throws Exception {
        Device.launchClone();
        CPackageManagerService pms = CPackageManagerService.get();
        String host = RuntimeEnvironment.getApplication().getPackageName();
        HostPackageManager hostManager = new HostPackageManager();
        assertEquals(host, hostManager.getApplicationInfo(host, 0).packageName);
        assertEquals(PackageManager.SIGNATURE_UNKNOWN_PACKAGE, hostManager.checkSignatures(host, "com.example.none"));
        assertFalse(pms.hasSameShareUid(PKG, host));

        // a clone holds a dangerous permission as the host does
        assertEquals(PackageManager.PERMISSION_DENIED, pms.checkPermission(Manifest.permission.CAMERA, PKG, PKG));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, pms.checkPermission(Manifest.permission.CAMERA, PKG, PKG));

        // an explicit intent naming a component that the clone does not declare resolves to nothing
        VirtualPackageManager virtual = new VirtualPackageManager();
        virtual.isPermissionDeclared(Manifest.permission.CAMERA, PKG);
        Set<String> clone = Collections.singleton(PKG);
        Intent missing = new Intent().setComponent(new ComponentName(PKG, "com.example.clone.Missing"));
        assertEquals(0, virtual.queryIntentServices(missing, 0, clone).size());
        assertEquals(0, virtual.queryIntentActivities(missing, null, 0, clone).size());
        assertEquals(0, virtual.queryIntentProviders(missing, null, 0, clone).size());
        assertEquals(0, virtual.queryIntentReceivers(missing, null, 0, clone).size());

        // a component keeps the process its manifest names
        ActivityInfo remote = new ActivityInfo();
        remote.packageName = PKG;
        remote.processName = ":remote";
        remote.applicationInfo = new ApplicationInfo();
        remote.applicationInfo.packageName = PKG;
        ReflectionHelpers.callStaticMethod(PackageParserBase.class, "fixComponentProcessName", from(ComponentInfo.class, remote));
        assertEquals(PKG + ":remote", remote.processName);
    }

    @Test
    public void theCloneGetsAnswersForItsOwnAndOtherPackagesWithLongFlags() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        IPackageManager hooked = hookOverSystem();
        // a clone installed in the virtual space only, which the system does not know, as the host loads it at its start
        CPackageLite lite = CPackageManagerService.get().getCPackage(PKG);
        lite.independent = true;
        String apk = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(PKG, 0).publicSourceDir;
        Map<String, PackageParserBase> loaded = ReflectionHelpers.getField(ReflectionHelpers.getField(CPackageManagerService.get(), "virtualManager"), "packageMap");
        loaded.put(PKG, PackageParserBase.create(RuntimeEnvironment.getApplication(), apk, 1));
        int sdk = CRuntime.SDK_INT;
        try {
            // its own package from the host, any other from the system
            assertEquals(PKG, hooked.getApplicationInfo(PKG, 0L, 0).packageName);
            assertEquals(android.os.Process.myUid(), hooked.getPackageUid(PKG, 0L, 0));
            assertEquals(4321, hooked.getPackageUid("com.example.other", 0L, 0));
            assertNull(hooked.getInstallerPackageName(PKG));
            assertEquals("com.android.vending", hooked.getInstallerPackageName("com.example.other"));
            assertEquals(0, hooked.getSharedLibraries(PKG, 0x400000L, 0).getList().size());
            // Android 13 hands long flags as well
            CRuntime.SDK_INT = 33;
            assertTrue(hooked.getInstalledApplications(0L, 0).getList().stream().anyMatch(info -> ((ApplicationInfo) info).packageName.equals(PKG)));
        } finally {
            CRuntime.SDK_INT = sdk;
            lite.independent = false;
            loaded.remove(PKG);
        }
    }

    /** the package hook over a system package manager that answers component lookups, uids, installers and lists (Robolectric's answers none) */
    private static IPackageManager hookOverSystem() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        IInterface system = (IInterface) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class},
                (proxy, method, args) -> method.getName().equals("getActivityInfo")
                        ? pm.getActivityInfo((ComponentName) args[0], (int) (long) args[1])
                        : method.getName().equals("getPackageUid") ? 4321
                        : method.getName().equals("getInstallerPackageName") ? "com.android.vending"
                        : method.getReturnType() == ParceledListSlice.class ? new ParceledListSlice<>(new ArrayList<>())
                        : method.getName().equals("asBinder") ? new Binder() : null);
        return (IPackageManager) new PackageManagerHook(context, system) { }.getServiceProxy();
    }
}
