/*
 * Reads the clipboard binder held by the platform ClipboardManager, wraps it in a proxy handler
 * and writes the proxy back into the same place. installHook reads the binder from the manager's
 * instance field on Android 8 and later, and from the static sService field on older versions or
 * when that instance read throws. registerHooks is static and takes any ServiceProxyHandler, so
 * this handler's installHooks and other handlers can share one hook table. Each entry names the
 * argument position or positions its package hook works on.
 */
package com.py.chaos.plug.services;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ArgsPkgHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.content.ClipboardManagerOreo;

public  class ClipboardHook extends ServiceProxyHandler {
    public  static String SERVICE_NAME="clipboard";

    /**
     * The numbers are argument positions: setPrimaryClip uses position 1, and
     * setPrimaryClipAsPackage uses both 1 and 3. Entries guarded by an SdkChecks test are added
     * only on versions where that test passes, for example removePrimaryClipChangedListener only
     * on Android 10 and later.
     */
    public static  void registerHooks(ServiceProxyHandler handler){
        handler.putHook("setPrimaryClip",new ArgPkgHook(1));
        handler.putHook("getPrimaryClip",new FirstArgPkgHook());
        handler.putHook("getPrimaryClipDescription",new FirstArgPkgHook());
        handler.putHook("hasPrimaryClip",new FirstArgPkgHook());
        handler.putHook("addPrimaryClipChangedListener",new ArgPkgHook(1));
        if (SdkChecks.isAndroid10OrLater()){
            handler.putHook("removePrimaryClipChangedListener",new ArgPkgHook(1));
        }
        handler.putHook("hasClipboardText",new FirstArgPkgHook());
        if (SdkChecks.isAndroid9OrLater()){
            handler.putHook("clearPrimaryClip",new FirstArgPkgHook());
        }
        if (SdkChecks.isAndroid12OrLater()){
            handler.putHook("setPrimaryClipAsPackage",new ArgsPkgHook(1,3));
        }
        handler.putHook("getUserPrimaryClip",new FirstArgPkgHook());
        handler.putHook("setUserPrimaryClip",new ArgPkgHook(1));
    }
    public ClipboardHook(Context context, IInterface  service){
        super(context,service,SERVICE_NAME);
    }
    /**
     * Holds the handler from the last installHook call that found a service. A failed lookup
     * leaves the previous value in place.
     */
    static ClipboardHook instance;

    public static void installHook(final Context context){
        ClipboardManager clipboardManager = null;
        try {
            clipboardManager= (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        }catch (Throwable e){
            // retry on the main thread when the lookup fails elsewhere
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // The whole install is re-run later on the main thread, and this call returns at
                // once. If the lookup throws on the main thread itself, execution continues with a
                // null manager.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardHook.installHook(context);
                    }
                });
                return;
            }
        }
        IInterface sService = null;
        // getService is invoked before sService is read. This is the fallback path on Android 8
        // and later when the mService read throws, and the only path on older versions.
        if (SdkChecks.isAndroid8OrLater()) {
            try {
                sService= ClipboardManagerOreo.mService.get(clipboardManager);
            } catch (Exception e) {
                ref.android.content.ClipboardManager.getService.invoke();
                sService= ref.android.content.ClipboardManager.sService.get();
            }
        } else {
            ref.android.content.ClipboardManager.getService.invoke();
            sService= ref.android.content.ClipboardManager.sService.get();
        }
        // With no binder found, nothing is wrapped or written back.
        if(sService!=null){
            instance=new ClipboardHook(context,sService);
            // The proxy is written through the same route that was tried for reading, the instance
            // field first and the static field as fallback. After that, clipboard calls made
            // through this manager reach the registered hooks.
            if (SdkChecks.isAndroid8OrLater()) {
                try {
                    ClipboardManagerOreo.mService.set(clipboardManager, instance.getServiceProxy());
                } catch (Exception e) {
                    ref.android.content.ClipboardManager.sService.set(instance.getServiceProxy());
                }
            } else {
                ref.android.content.ClipboardManager.sService.set(instance.getServiceProxy());
            }
        }

    }
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {
        registerHooks(this);
    }
}
