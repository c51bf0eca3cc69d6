package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ActivityManagerNative {
    static {
        RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    }

    public static RefStaticObject<Object> gDefault;
    public static RefStaticMethod<IInterface> getDefault;
}
