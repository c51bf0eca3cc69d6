package ref.android.app;

import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class ActivityManagerL {
    static {
        RefClass.load(ActivityManagerL.class, "android.app.ActivityManager");
    }

    public static RefMethod<Boolean> removeTask;

    public static class PendingIntentInfo {
        static {
            RefClass.load(PendingIntentInfo.class, "android.app.ActivityManager$PendingIntentInfo");
        }

        public static RefField<String> mCreatorPackage;
    }
}
