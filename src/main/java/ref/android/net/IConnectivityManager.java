package ref.android.net;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IConnectivityManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.net.IConnectivityManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
