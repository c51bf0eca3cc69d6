package ref.android.permission;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IPermissionManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.permission.IPermissionManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
