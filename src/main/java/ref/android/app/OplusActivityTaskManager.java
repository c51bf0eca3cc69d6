package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class OplusActivityTaskManager {
    static {
        RefClass.load(OplusActivityTaskManager.class, "android.app.OplusActivityTaskManager");
    }

    public static RefStaticObject<Object> IOplusActivityTaskManagerSingleton;
    public static RefStaticMethod<Object> getInstance;
    public static RefStaticMethod<IInterface> getService;
}
