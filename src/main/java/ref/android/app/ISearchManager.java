package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class ISearchManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.app.ISearchManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
