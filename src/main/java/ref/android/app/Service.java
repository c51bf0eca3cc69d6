package ref.android.app;

import ref.RefClass;
import ref.RefMethod;

public class Service {
    static {
        RefClass.load(Service.class, "android.app.Service");
    }

    public static RefMethod<Void> attach;
}
