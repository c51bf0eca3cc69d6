/*
 * Puts a proxy handler around the system Bluetooth manager binder, registered under the name
 * "bluetooth_manager", with hooks looked up by binder method name. install only constructs the
 * handler and keeps no reference to it. installHooks fills the hooks map. getAddress can be
 * answered from the virtual device profile. On Android 8 and later, disable, enable,
 * enableNoAutoConnect and updateBleAppCount also get a FirstArgPkgHook.
 */
package com.py.chaos.plug.bluetooth;

import android.content.Context;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.bluetooth.IBluetoothManager;

public class BluetoothManagerHook extends ServiceProxyHandler {
    public BluetoothManagerHook(Context context) {
        super(context, IBluetoothManager.Stub.asInterface, "bluetooth_manager");
    }

    public static void install(Context context) {
        new BluetoothManagerHook(context);
    }


    @Override
    public void installHooks() {
        this.hooks.put("getAddress", new GetAddressHook());
        if (SdkChecks.isAndroid8OrLater()) {
            hooks.put("disable",new FirstArgPkgHook());
            hooks.put("enable",new FirstArgPkgHook());
            hooks.put("enableNoAutoConnect",new FirstArgPkgHook());
            hooks.put("updateBleAppCount",new FirstArgPkgHook());
        }
    }

    @Override
    public String getServiceName() {
        return "bluetooth_manager";
    }

    private class GetAddressHook  extends MethodHook {

        /**
         * If the virtual device is enabled and has a non-null Bluetooth address, that address is
         * set as the result and true is returned. If it is disabled or has no address, the
         * decision is left to the base beforeInvoke.
         */
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            if(CRuntime.virtualDevice.isEnabled()){
                String address=CRuntime.virtualDevice.getBluetoothAddress();
                if(address!=null){
                    setResult(address);
                    return  true;
                }
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
}
