package com.py.chaos.plug.a.persistent;

import android.content.Context;

import com.py.chaos.host.ipc.ICPersistentStorage;
import com.py.chaos.os.ServiceCache;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.service.persistentdata.IPersistentDataBlockService;

/** The clone's persistent data block is the host's persistent storage. */
public class PersistentDataBlockService extends ServiceProxyHandler {

    public PersistentDataBlockService(Context context) {
        super(context, IPersistentDataBlockService.Stub.asInterface, "persistent_data_block");
    }

    public static void install(Context context) {
        new PersistentDataBlockService(context);
    }

    @Override
    public void installHooks() {
        hooks.put("read", new HostStorageHook());
        hooks.put("write", new HostStorageHook());
        hooks.put("wipe", new HostStorageHook());
        hooks.put("getDataBlockSize", new HostStorageHook());
        hooks.put("getMaximumDataBlockSize", new HostStorageHook());
        hooks.put("getOemUnlockEnabled", new HostStorageHook());
        hooks.put("setOemUnlockEnabled", new HostStorageHook());
    }

    @Override
    public String getServiceName() {
        return "persistent_data_block";
    }

    private static class HostStorageHook extends MethodHook {

        // the host's storage has the method of the same name and arguments
        @Override
        public Object invokeHook(Object who, Method method, Object[] args, Context context) throws Exception {
            return ICPersistentStorage.class.getMethod(method.getName(), method.getParameterTypes())
                    .invoke(ServiceCache.getService(StubIntents.PERSISTENT_STORAGE_SERVICE), args);
        }
    }
}
