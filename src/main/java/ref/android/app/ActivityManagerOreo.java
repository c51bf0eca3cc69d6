package ref.android.app;

import ref.RefClass;
import ref.RefStaticObject;

public class ActivityManagerOreo {
    static {
        RefClass.load(ActivityManagerOreo.class, "android.app.ActivityManager");
    }

    public static RefStaticObject<Object> IActivityManagerSingleton;
}
