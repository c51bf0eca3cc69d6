package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IWindowManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.view.IWindowManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
