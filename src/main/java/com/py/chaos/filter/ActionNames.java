/*
 * Holds the class-name prefixes of the host's stub activities, dialogs and services, plus the
 * host's provider authorities. It parses the clone-process number (cpid) out of stub class names.
 * setHostPackage rebuilds the authority names from a host package, while the stub class prefixes
 * stay fixed. The upper-case fields copy their values at class load and only follow changes made
 * through setHostPackage.
 */
package com.py.chaos.filter;

import android.content.ComponentName;
import android.content.Intent;

import com.py.chaos.os.CRuntime;
import com.py.chaos.util.StubUtils;

public class ActionNames {
    public static String activityStubPrefix = "com.py.chaos.plug.stub.ActivityStub$P";
    public static String activityStubLandscapePrefix = "com.py.chaos.plug.stub.ActivityStub$PL";
    public static String dialogStubPrefix = "com.py.chaos.plug.stub.DialogStub$P";
    public static String serviceStubPrefix = "com.py.chaos.plug.stub.ServiceStub$P";
    public static String plug32Package = "com.py.chaos.plug32";
    public static String plug64Package = "com.py.chaos.plug64";
    public static String plugProcessPrefix = "com.py.chaos.plug.p";
    public static String innerProviderProxy = "com.py.chaos.host.InnerProviderProxy";
    public static String emptyProviderProxy = "com.py.chaos.host.EmptyProviderProxy";
    public static String serviceManagerProvider = "com.py.chaos.host.ServiceManagerProvider";
    public static String fileProvider = "com.py.chaos.host.fileprovider";

    public static String STUB_ACTIVITY_PREFIX = activityStubPrefix;
    public static String STUB_LANDSCAPE_ACTIVITY_PREFIX = activityStubLandscapePrefix;
    /**
     * The clean-top stub prefix is the activity stub prefix followed by "C".
     */
    public static String STUB_CLEAN_TOP_ACTIVITY_PREFIX = activityStubPrefix + "C";
    public static String STUB_SERVICE_PREFIX = serviceStubPrefix;
    /** the ProviderStub of clone process n has the authority STUB_AUTHORITY + n */
    public static String STUB_AUTHORITY = plugProcessPrefix;
    public static String FETCHER_AUTHORITY = serviceManagerProvider;
    public static String PROVIDER_AUTHORITY = innerProviderProxy;
    public static String EMPTY_PROVIDER_AUTHORITY = emptyProviderProxy;
    public static String FILE_PROVIDER_AUTHORITY = fileProvider;

    /**
     * With host "x.y", plugProcessPrefix and STUB_AUTHORITY both become "x.y.plug.p", so clone
     * process 3's ProviderStub answers at "x.y.plug.p3". This must run before anything reads these
     * fields.
     */
    public static void setHostPackage(String hostPkg) {
        plugProcessPrefix = hostPkg + ".plug.p";
        serviceManagerProvider = hostPkg + ".host.ServiceManagerProvider";
        innerProviderProxy = hostPkg + ".host.InnerProviderProxy";
        emptyProviderProxy = hostPkg + ".host.EmptyProviderProxy";
        fileProvider = hostPkg + ".host.fileprovider";
        STUB_AUTHORITY = plugProcessPrefix;
        FETCHER_AUTHORITY = serviceManagerProvider;
        PROVIDER_AUTHORITY = innerProviderProxy;
        EMPTY_PROVIDER_AUTHORITY = emptyProviderProxy;
        FILE_PROVIDER_AUTHORITY = fileProvider;
    }

    public static boolean isHostOrPluginPackage(String pkg) {
        // Needs CRuntime.hostPkgName to be set. A null pkg simply fails all three comparisons.
        return CRuntime.hostPkgName.equals(pkg) || plug32Package.equals(pkg)
                || plug64Package.equals(pkg);
    }

    public static boolean isActivityStubIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null
                && isHostOrPluginPackage(component.getPackageName())
                && getActivityStubIndex(component.getClassName()) >= 0;
    }

    /**
     * The text after the prefix must parse as an int that StubUtils.isValidCpid accepts, or the
     * result is -1. With prefix "…$P", the name "…$P12" yields 12 if 12 is valid, while "…$PL3"
     * leaves "L3", which does not parse.
     */
    private static int parseStubIndex(String name, String stubName) {
        if (name.startsWith(stubName)) {
            try {
                int cpid = Integer.parseInt(name.substring(stubName.length()));
                if (StubUtils.isValidCpid(cpid)) {
                    return cpid;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static int getActivityStubIndex(String name) {
        // the lettered stubs first: the plain prefix is a prefix of theirs
        int cpid = parseStubIndex(name, STUB_LANDSCAPE_ACTIVITY_PREFIX);
        // A name such as "…ActivityStub$PL3" already returns 3 from the landscape check. The
        // dialog prefix is tried last, and -1 means no prefix matched.
        if (cpid < 0) {
            cpid = parseStubIndex(name, STUB_CLEAN_TOP_ACTIVITY_PREFIX);
        }
        if (cpid < 0) {
            cpid = parseStubIndex(name, activityStubPrefix);
        }
        if (cpid < 0) {
            cpid = parseStubIndex(name, dialogStubPrefix);
        }
        return cpid;
    }

    public static int getServiceStubIndex(String name) {
        int cpid = parseStubIndex(name, serviceStubPrefix);
        return cpid;
    }

    /**
     * Same as getServiceStubIndex: a pid is read only from a service stub name.
     */
    public static int getStubPid(String name) {
        return getServiceStubIndex(name);
    }

    /** the intent goes to the host's own components rather than a clone's */
    public static boolean isHostIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        // The explicit component's package is used first, then the intent's package. An implicit
        // intent with neither is not a host intent.
        String pkg = component != null ? component.getPackageName() : intent.getPackage();
        return pkg != null && isHostOrPluginPackage(pkg);
    }
}
