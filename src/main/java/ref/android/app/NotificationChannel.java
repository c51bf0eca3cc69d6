package ref.android.app;

import ref.RefClass;
import ref.RefField;

public class NotificationChannel {
    static {
        RefClass.load(NotificationChannel.class, "android.app.NotificationChannel");
    }

    public static RefField<String> mId;
    public static RefField<String> mParentId;
}
