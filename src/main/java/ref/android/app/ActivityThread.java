package ref.android.app;

import android.app.Application;
import android.os.IInterface;

import ref.RefClass;
import ref.RefField;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ActivityThread {
    static {
        RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    }

    public static RefStaticMethod<Object> currentActivityThread;
    public static RefStaticMethod<String> currentProcessName;
    public static RefField<Application> mInitialApplication;
    public static RefStaticObject<Object> sPackageManager;
    public static RefStaticObject<IInterface> sPermissionManager;
}
