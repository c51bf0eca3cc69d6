/*
 * Proxies the audio service by taking AudioManager's static cached service, wrapping it, and
 * storing the proxy back into the same static field. fetchService runs inside the super(...)
 * argument, so the cache is filled before the handler is built. Volume, focus, mute, mode and
 * ringer methods get package hooks chosen by argument position: last, first, or a fixed index.
 */
package com.py.chaos.plug.a.media;

import android.content.Context;
import android.os.IInterface;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.FirstArgPkgHook;
import com.py.chaos.plug.proxy.LastArgPkgHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import ref.android.media.AudioManager;

public class AudioService extends ServiceProxyHandler {

    public static String SERVICE_NAME = "audio";
    /**
     * Holds the handler from the most recent install and is overwritten on each call.
     */
    static AudioService instance;

    public AudioService(Context context) {
        super(context, fetchService(), SERVICE_NAME);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }


    /**
     * Returns whatever sService holds after getService has run.
     */
    private static IInterface fetchService() {
        // Touch the service first so AudioManager has its cached binder set
        CRuntime.hostContext.getSystemService(SERVICE_NAME);
        AudioManager.getService.invoke();
        return AudioManager.sService.get();
    }

    public static void install(Context context) {
        instance = new AudioService(context);
        // Replaces the cached binder so later AudioManager calls in this process reach the proxy.
        AudioManager.sService.set(instance.getServiceProxy());
    }

    @Override
    public void installHooks() {
        hooks.put("adjustVolume", new LastArgPkgHook());
        hooks.put("adjustLocalOrRemoteStreamVolume", new LastArgPkgHook());
        hooks.put("registerRemoteControlClient", new LastArgPkgHook());
        hooks.put("adjustMasterVolume", new LastArgPkgHook());
        hooks.put("setMasterVolume", new LastArgPkgHook());
        // The fixed indices follow each method's argument order: 3 for
        // adjustSuggestedStreamVolume, 5 for requestAudioFocus, 1 for setMicrophoneMute and 2 for
        // setMasterMute.
        hooks.put("adjustSuggestedStreamVolume", new ArgPkgHook(3));
        hooks.put("requestAudioFocus", new ArgPkgHook(5));
        hooks.put("adjustStreamVolume", new LastArgPkgHook());
        hooks.put("setStreamVolume", new LastArgPkgHook());
        hooks.put("disableSafeMediaVolume", new FirstArgPkgHook());
        hooks.put("setMode", new LastArgPkgHook());
        hooks.put("setMicrophoneMute", new ArgPkgHook(1));
        hooks.put("setMasterMute", new ArgPkgHook(2));
        hooks.put("setRingerModeExternal", new LastArgPkgHook());
        hooks.put("setRingerModeInternal", new LastArgPkgHook());
        hooks.put("setWiredDeviceConnectionState", new LastArgPkgHook());
        // On Android 13+ registerMuteAwaitConnectionDispatcher is answered with a constant null.
        // It is added through putHook rather than directly into hooks.
        if (SdkChecks.isAndroid13OrLater()) {
            putHook("registerMuteAwaitConnectionDispatcher", new ConstantHook(null));
        }
    }

    @Override
    public boolean shouldLog() {
        return true;
    }
}
