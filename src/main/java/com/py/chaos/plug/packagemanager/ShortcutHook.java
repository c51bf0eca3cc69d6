/*
 * Proxies the shortcut system service and answers its calls through reusable hook objects.
 * installHooks gives most changing calls a fixed CompletedFutureHook value: false for set, add and
 * update, true for removals and pin requests, an empty Intent for result intents and null
 * otherwise. Package-scoped queries go through FirstArgPkgHook. getDynamicShortcuts gets an empty
 * list and isRequestPinItemSupported gets false, both through ConstantHook.
 */
package com.py.chaos.plug.packagemanager;

import android.content.Context;
import android.content.Intent;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.CompletedFutureHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ref.android.content.pm.IShortcutService;
import ref.android.content.pm.ParceledListSliceJBMR2;

public class ShortcutHook extends ServiceProxyHandler {

    public ShortcutHook(Context context) {
        super(context, IShortcutService.Stub.asInterface, "shortcut");
    }

    @Override
    public void installHooks() {
        addHook("setDynamicShortcuts", new CompletedFutureHook(false));
        addHook("addDynamicShortcuts", new CompletedFutureHook(false));
        addHook("removeDynamicShortcuts", new CompletedFutureHook(true));
        addHook("removeAllDynamicShortcuts", new CompletedFutureHook(true));
        addHook("updateShortcuts", new CompletedFutureHook(false));
        addHook("requestPinShortcut", new CompletedFutureHook(true));
        // The Intent is created once, when the hooks are installed, not on each call.
        addHook("createShortcutResultIntent", new CompletedFutureHook(new Intent()));
        addHook("disableShortcuts", new CompletedFutureHook(null));
        addHook("enableShortcuts", new CompletedFutureHook(null));
        addHook("getMaxShortcutCountPerActivity", new FirstArgPkgHook());
        addHook("getRemainingCallCount", new FirstArgPkgHook());
        addHook("getRateLimitResetTime", new FirstArgPkgHook());
        addHook("getIconMaxDimensions", new FirstArgPkgHook());
        // On Android 12 and later the result is set to true before the base CompletedFutureHook
        // logic runs. Earlier versions get only the base behaviour, built with null.
        addHook("reportShortcutUsed", new CompletedFutureHook(null) {
            @Override
            public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
                if(SdkChecks.isAndroid12OrLater()){
                    setResult(true);
                }
                return super.beforeInvoke(who, method, args, context);
            }
        });
        addHook("onApplicationActive", new CompletedFutureHook(null));
        addHook("applyRestore", new CompletedFutureHook(null));
        addHook("getShareTargets", new FirstArgPkgHook());
        addHook("hasShareTargets", new FirstArgPkgHook());
        addHook("removeLongLivedShortcuts", new CompletedFutureHook(null));

        addHook("getShortcuts",  new FirstArgPkgHook());
        addHook("pushDynamicShortcut",  new CompletedFutureHook(null));
        // The empty ParceledListSlice is built once through the reflected constructor, when the
        // hooks are installed, and reused as the constant.
        addHook("getDynamicShortcuts",  new ConstantHook(ParceledListSliceJBMR2.ctor.newInstance(new ArrayList())));
        addHook("getManifestShortcuts",  new FirstArgPkgHook());
        addHook("getPinnedShortcuts",  new FirstArgPkgHook());
        addHook("isRequestPinItemSupported",  new ConstantHook(false));
    }


    @Override
    public String getServiceName() {
        return "shortcut";
    }


    /**
     * Constructs the handler at every SDK level, unlike CrossProfileAppsHook.install, which checks
     * for Android 9.
     */
    public static void install(Context context) {
        new ShortcutHook(context);
    }
}
