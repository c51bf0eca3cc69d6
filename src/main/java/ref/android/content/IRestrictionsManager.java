package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IRestrictionsManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.content.IRestrictionsManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
