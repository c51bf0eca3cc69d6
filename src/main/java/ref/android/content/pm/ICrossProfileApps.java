package ref.android.content.pm;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class ICrossProfileApps {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.content.pm.ICrossProfileApps$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
