package ref.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;

import java.lang.ref.WeakReference;

import ref.RefClass;
import ref.RefField;

public class LoadedApk {
    public static class ServiceDispatcher {
        static {
            RefClass.load(ServiceDispatcher.class, "android.app.LoadedApk$ServiceDispatcher");
        }

        public static RefField<ServiceConnection> mConnection;
        public static RefField<Context> mContext;

        public static class InnerConnection {
            static {
                RefClass.load(InnerConnection.class, "android.app.LoadedApk$ServiceDispatcher$InnerConnection");
            }

            public static RefField<WeakReference<?>> mDispatcher;
        }
    }

    public static class ReceiverDispatcher {
        static {
            RefClass.load(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        }

        public static RefField<BroadcastReceiver> mReceiver;

        public static class InnerReceiver {
            static {
                RefClass.load(InnerReceiver.class, "android.app.LoadedApk$ReceiverDispatcher$InnerReceiver");
            }

            public static RefField<WeakReference<?>> mDispatcher;
        }
    }
}
