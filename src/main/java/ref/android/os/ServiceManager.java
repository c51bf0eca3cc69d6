package ref.android.os;

import android.os.IBinder;

import ref.RefClass;
import ref.RefStaticMethod;

public class ServiceManager {
    static {
        RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    }

    public static RefStaticMethod<IBinder> checkService;
}
