package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ActivityClient {
    static {
        RefClass.load(ActivityClient.class, "android.app.ActivityClient");
    }

    public static RefStaticObject<Object> INTERFACE_SINGLETON;
    public static RefStaticMethod<IInterface> getActivityClientController;
    public static RefStaticMethod<Object> getInstance;

    public static class ActivityClientControllerSingleton {
        static {
            RefClass.load(ActivityClientControllerSingleton.class, "android.app.ActivityClient$ActivityClientControllerSingleton");
        }

        public static RefField<IInterface> mKnownInstance;
    }
}
