package ref.android.os;

import android.os.IBinder;

import java.util.Map;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ServiceManager {
    static {
        RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    }

    public static RefStaticMethod<IBinder> checkService;
    public static RefStaticObject<Map<String, IBinder>> sCache;
}
