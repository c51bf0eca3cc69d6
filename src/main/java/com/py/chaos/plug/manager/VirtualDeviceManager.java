package com.py.chaos.plug.manager;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.VirtualDevice;

/**
 * The virtual device that the clones see: set by the splash from the parent app's answer and handed to
 * every running clone process.
 */
public class VirtualDeviceManager {

    static VirtualDeviceManager instance;

    public static VirtualDeviceManager getInstance() {
        synchronized (VirtualDeviceManager.class) {
            if (instance == null) {
                instance = new VirtualDeviceManager();
            }
            return instance;
        }
    }

    /** in the host: the parent app's device and flags, passed on to the clone processes */
    public void configure(VirtualDevice device, boolean isVip, boolean vpn, String fontFlag) {
        CRuntime.isVip = isVip;
        update(device);
        CActivityManagerService.get().resetPluginVirtualDevice(device);
    }

    /** in a clone process: the device that the host hands on */
    public void update(VirtualDevice device) {
        CRuntime.virtualDevice = device;
        CRuntime.isSupportGms = device.isGmsEnabled();
    }
}
