package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ActivityTaskManager {
    static {
        RefClass.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");
    }

    public static RefStaticObject<Object> IActivityTaskManagerSingleton;
    public static RefStaticMethod<IInterface> getService;
}
