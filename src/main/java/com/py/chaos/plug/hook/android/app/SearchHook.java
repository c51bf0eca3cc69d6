/*
 * Answers getSearchableInfo for plugin activities, whose search metadata the system service would
 * not hold. SearchHook is built from ISearchManager.Stub.asInterface with the service name
 * "search". install only constructs an instance and keeps no reference to it.
 * GetSearchableInfoHook answers for enabled plugin packages and returns false without calling
 * super.beforeInvoke for anything else.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.ComponentName;
import android.content.Context;

import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.manager.SearchableInfoResolver;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.app.ISearchManager;

public class SearchHook extends ServiceProxyHandler {

    public SearchHook(Context mContext) {
        super(mContext, ISearchManager.Stub.asInterface, "search");
    }

    public static void install(Context mContext) {
        new SearchHook(mContext);
    }

    @Override
    public void installHooks() {
        hooks.put("getSearchableInfo", new GetSearchableInfoHook());
    }

    @Override
    public String getServiceName() {
        return "search";
    }

    private class GetSearchableInfoHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Finds the first ComponentName argument searching from index 0; -1 means the call
            // carries none.
            int index = ServiceProxyHandler.indexOfInstanceFrom(args, ComponentName.class, 0);
            if (index > -1) {
                ComponentName pluginComponent = (ComponentName) args[index];
                // Only an enabled plugin package gets a result from SearchableInfoResolver; other
                // packages fall through to return false.
                if (PluginPackageManager.getInstance().isPluginEnabled(pluginComponent.getPackageName())) {
                    setResult(SearchableInfoResolver.getSearchableInfo(pluginComponent));
                    return true;
                }
            }
            return false;
        }
    }

}
