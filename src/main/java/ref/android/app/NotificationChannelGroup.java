package ref.android.app;

import java.util.List;

import ref.RefClass;
import ref.RefField;

public class NotificationChannelGroup {
    static {
        RefClass.load(NotificationChannelGroup.class, "android.app.NotificationChannelGroup");
    }

    public static RefField<List<android.app.NotificationChannel>> mChannels;
    public static RefField<String> mId;
    public static RefField<CharSequence> mName;
}
