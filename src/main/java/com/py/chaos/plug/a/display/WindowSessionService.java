/*
 * Proxies one window session so that each add or relayout call passes its
 * WindowManager.LayoutParams through WindowLayoutHook. The hook writes the caller context's
 * package name into the params. For system-overlay window types it either refuses the call when
 * overlay permission is missing or retypes the window as an application overlay. Instances come
 * from WindowService's openSession hook, one per session.
 */
package com.py.chaos.plug.a.display;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.provider.Settings;
import android.view.WindowManager;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.view.WindowManagerGlobal;

public class WindowSessionService extends ServiceProxyHandler {
    public WindowSessionService(Context context, IInterface service) {
        super(context, service, "WindowSession");
    }

    /**
     * The same hook class serves every add and relayout variant. The Samsung-only and Android 11+
     * method names are registered only under their checks.
     */
    @Override
    public void installHooks() {
        hooks.put("add", new WindowLayoutHook());
        hooks.put("addToDisplay", new WindowLayoutHook());
        hooks.put("addWithoutInputChannel", new WindowLayoutHook());
        hooks.put("addToDisplayWithoutInputChannel", new WindowLayoutHook());
        hooks.put("relayout", new WindowLayoutHook());
        if (SdkChecks.isSamsung()) {
            hooks.put("relayoutForTranslate", new WindowLayoutHook());
        }

        if (SdkChecks.isAndroid11OrLater()) {
            hooks.put("addToDisplayAsUser", new WindowLayoutHook());
        }

    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "WindowSession";
    }

    @Override
    public boolean shouldLog() {
        return true;
    }

    private static class WindowLayoutHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Searches from argument 0 for the first LayoutParams instance. A result of -1 means
            // the call carries no params and passes through untouched.
            int index = ServiceProxyHandler.indexOfInstanceFrom(args, WindowManager.LayoutParams.class, 0);

            if (index != -1) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) args[index];
                // Modifies the caller's params object in place, so the change is also visible to
                // the caller after the call.
                params.packageName = mContext.getPackageName();

                // System overlay types become application overlays (from Android 8), or are refused without overlay permission
                switch (params.type) {
                    case WindowManager.LayoutParams.TYPE_PHONE:
                    case WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY:
                    case WindowManager.LayoutParams.TYPE_PRIORITY_PHONE:
                    case WindowManager.LayoutParams.TYPE_SYSTEM_ALERT:
                    case WindowManager.LayoutParams.TYPE_SYSTEM_ERROR:
                    case WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: {

                        // On Android 6+ without overlay permission, setResult supplies
                        // ADD_STARTING_NOT_NEEDED and true is returned instead of the superclass
                        // answer, so the type is never changed.
                        if (CRuntime.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(mContext)) {
                                setResult(WindowManagerGlobal.ADD_STARTING_NOT_NEEDED.get());
                                return true;
                            }
                        }

                        // For example, a TYPE_PHONE window becomes TYPE_APPLICATION_OVERLAY on
                        // Android 8+, while below Android 8 it keeps TYPE_PHONE.
                        if (SdkChecks.isAndroid8OrLater()) {
                            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        }
                    }
                    break;
                }
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

}
