package com.py.chaos.plug.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.os.StubIntents;

// The host service that a clone's service PendingIntent really targets: starts the clone's intent kept in it.
public class PendingServiceStub extends Service {

    @Override
    public int onStartCommand(Intent stubIntent, int flags, int startId) {
        StubIntents.StubPendingInfo info = stubIntent != null ? StubIntents.parsePendingInfo(stubIntent, false) : null;
        if (info != null) {
            if (stubIntent.getExtras() != null) {
                info.intent.putExtra("stub.fillIn", stubIntent.getExtras());
            }
            CActivityManagerService.get().startService(StubIntents.applyClassLoader(info.intent, getClassLoader()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
