package ref.android.app;

import ref.RefClass;
import ref.RefMethod;
import ref.RefStaticMethod;

public class Notification {
    static {
        RefClass.load(Notification.class, "android.app.Notification");
    }

    public static RefMethod<Void> setLatestEventInfo;

    public static class Builder {
        static {
            RefClass.load(Builder.class, "android.app.Notification$Builder");
        }

        public static RefStaticMethod<android.app.Notification.Builder> recoverBuilder;
    }
}
