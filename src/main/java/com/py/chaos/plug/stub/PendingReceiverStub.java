package com.py.chaos.plug.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.os.StubIntents;

// The host receiver that a clone's broadcast PendingIntent really targets: broadcasts the clone's intent kept in it.
public class PendingReceiverStub extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent stubIntent) {
        StubIntents.StubPendingInfo info = StubIntents.parsePendingInfo(stubIntent, false);
        if (info != null) {
            // e.g. the alarm count or a notification's reply, filled in by the sender
            if (stubIntent.getExtras() != null) {
                info.intent.putExtra("stub.fillIn", stubIntent.getExtras());
            }
            CActivityManagerService.get().sendBroadcastAsUser(StubIntents.applyClassLoader(info.intent, context.getClassLoader()));
        }
    }
}
