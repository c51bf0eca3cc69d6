package com.example.clone;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The clone app's service: its binder answers with the service itself; it counts its starts. */
public class EchoService extends Service {
    public static int starts;

    public class Echo extends Binder {
        public EchoService service() {
            return EchoService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        starts++;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Echo();
    }
}
