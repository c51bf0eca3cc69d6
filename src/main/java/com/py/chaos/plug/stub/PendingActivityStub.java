package com.py.chaos.plug.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.os.StubIntents;

// The host activity that a clone's activity PendingIntent really targets: starts the clone's intent kept in it.
public class PendingActivityStub extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent stubIntent = getIntent();
        StubIntents.StubPendingInfo info = StubIntents.parsePendingInfo(stubIntent, true);
        if (info != null) {
            // extras the sender filled in come along with the ones the clone put
            if (stubIntent.getExtras() != null && !info.intent.hasExtra("stub.fillIn")) {
                info.intent.putExtra("stub.fillIn", stubIntent.getExtras());
            }
            Intent intent = StubIntents.applyClassLoader(info.intent, getClassLoader());
            CActivityManagerService.get().startActivity(this, info.client, info.callerToken, null, null, intent, null, -1);
        }
        finish();
    }
}
