package com.py.chaos.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.py.chaos.host.ipc.IDaemon;

/** Runs in the host's process; clone processes bind it so that the host stays alive while they run. */
public class DeamonService extends Service {

    private final IDaemon.Stub binder = new IDaemon.Stub() {
        @Override
        public int getProcessId() {
            return Process.myPid();
        }

        @Override
        public boolean isAlive() {
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
