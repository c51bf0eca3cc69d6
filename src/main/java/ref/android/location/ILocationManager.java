package ref.android.location;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class ILocationManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.location.ILocationManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
