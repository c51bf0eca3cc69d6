/*
 * Binds nearly every backup manager method to a ConstantHook holding a fixed value. Actions get
 * null, isBackupEnabled and hasBackupPassword get false, setBackupPassword gets true, and
 * listAllTransports gets an empty array. getCurrentTransport is the exception: it is answered from
 * the plug manager's secure setting backup_transport. Two transport-attribute methods are added
 * only on the Android versions checked below.
 */
package com.py.chaos.plug.hook.android.app;

import android.content.Context;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.host.activity.SettingsStore;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.app.backup.IBackupManager;

public class BackupHook extends ServiceProxyHandler {

    public BackupHook(Context base) {
        super(base, IBackupManager.Stub.asInterface, "backup");
    }

    public static void install(Context context) {
        // Only constructs the handler; the new object is not stored.
        new BackupHook(context);
    }

    @Override
    public void installHooks() {
        hooks.put("dataChanged", new ConstantHook(null));
        hooks.put("clearBackupData", new ConstantHook(null));
        hooks.put("agentConnected", new ConstantHook(null));
        hooks.put("agentDisconnected", new ConstantHook(null));
        hooks.put("restoreAtInstall", new ConstantHook(null));
        hooks.put("setBackupEnabled", new ConstantHook(null));
        hooks.put("setAutoRestore", new ConstantHook(null));
        hooks.put("setBackupProvisioned", new ConstantHook(null));
        hooks.put("backupNow", new ConstantHook(null));
        hooks.put("fullBackup", new ConstantHook(null));
        hooks.put("fullTransportBackup", new ConstantHook(null));
        hooks.put("fullRestore", new ConstantHook(null));
        hooks.put("acknowledgeFullBackupOrRestore", new ConstantHook(null));
        hooks.put("getCurrentTransport", new TransportHook());
        hooks.put("listAllTransports", new ConstantHook(new String[0]));
        hooks.put("selectBackupTransport", new ConstantHook(null));
        hooks.put("isBackupEnabled", new ConstantHook(false));
        hooks.put("setBackupPassword", new ConstantHook(true));
        hooks.put("hasBackupPassword", new ConstantHook(false));
        hooks.put("beginRestoreSession", new ConstantHook(null));
        hooks.put("selectBackupTransportAsync", new ConstantHook(null));
        // updateTransportAttributes is added from Android 9 and its per-user form from Android 10.
        // getAvailableRestoreTokenForUser is registered on every version.
        if (SdkChecks.isAndroid9OrLater()) {
            hooks.put("updateTransportAttributes", new ConstantHook(null));
        }
	    if (SdkChecks.isAndroid10OrLater()) {
            hooks.put("updateTransportAttributesForUser", new ConstantHook(null));
        }
        hooks.put("getAvailableRestoreTokenForUser",  new ConstantHook(null));
    }

    @Override
    public String getServiceName() {
        return "backup";
    }

    /**
     * Reads the secure setting through PlugManager on each call instead of querying the real
     * backup service.
     */
    private class TransportHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // getCurrentTransport 直接返回 backup_transport 设置项的值
            setResult(PlugManager.getInstance().getSetting(SettingsStore.TYPE_SECURE, "backup_transport"));
            // As in AlarmSetHook, the value is handed back through setResult and true is returned.
            return true;
        }
    }
}
