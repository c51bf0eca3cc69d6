package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class NotificationManager {
    static {
        RefClass.load(NotificationManager.class, "android.app.NotificationManager");
    }

    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
