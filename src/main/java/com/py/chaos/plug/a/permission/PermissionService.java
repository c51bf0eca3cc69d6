/*
 * On Android 11+ builds a proxy for the permission manager service. It writes the proxy into the
 * package manager's mPermissionManager and into ActivityThread's static sPermissionManager, so
 * permission calls through either reference reach the hooks. Listener registration and permission
 * or flag updates are answered with constants. checkPermission is answered by PluginPackageManager
 * for packages it holds and otherwise goes to the superclass hook.
 */
package com.py.chaos.plug.a.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IInterface;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.app.ActivityThread;
import ref.android.app.ApplicationPackageManagerR;
import ref.android.permission.IPermissionManager;

public class PermissionService extends ServiceProxyHandler {
    public static String SERVICE_NAME = "permissionmgr";
    static PermissionService instance;

    public PermissionService(Context context) {
        super(context, IPermissionManager.Stub.asInterface, SERVICE_NAME);
    }

    /**
     * Below Android 11 nothing is installed and instance keeps its previous value.
     */
    public static void install(Context context) {
        if (SdkChecks.isAndroid11OrLater()) {
            // The PackageManager is obtained from the context so that its mPermissionManager field
            // can be set.
            PackageManager pm = context.getPackageManager();
            instance = new PermissionService(context);
            IInterface service = instance.getServiceProxy();
            // A null proxy leaves both fields unchanged, even though instance has already been
            // assigned.
            if (service != null) {
                if (ApplicationPackageManagerR.mPermissionManager != null) {
                    ApplicationPackageManagerR.mPermissionManager.set(pm, service);
                }
                if (ActivityThread.sPermissionManager != null) {
                    ActivityThread.sPermissionManager.set(service);
                }
            }

        }

    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {


        hooks.put("addOnPermissionsChangeListener", new ConstantHook(null));
        // Answers true.
        hooks.put("addPermission", new ConstantHook(true));//把权限附加到new包
        hooks.put("removePermission", new ConstantHook(null));//删除附加的权限
        hooks.put("updatePermissionFlags", new ConstantHook(null));//更新权限标志
        hooks.put("updatePermissionFlagsForAllApps", new ConstantHook(null));//更新全部应用的权限标志

        hooks.put("checkPermission", new CheckPermissionHook());
    }



    private static class CheckPermissionHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Only the first argument's type is checked. The second is cast to String and used as
            // the package name.
            if (args != null && args.length >= 3 && (args[0] instanceof String)) {
                String perm = (String) args[0];
                String pkg = (String) args[1];
                // For example, checkPermission(perm, pkg, user) with a plugin-held pkg returns
                // checkPermission2(perm, pkg), and the remaining arguments are not used.
                if (PluginPackageManager.getInstance().hasPackage(pkg)) {
                    setResult(PluginPackageManager.getInstance().checkPermission2(perm, pkg));
                    return true;
                }
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

}
