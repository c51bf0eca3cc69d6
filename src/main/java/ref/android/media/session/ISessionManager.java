package ref.android.media.session;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class ISessionManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.media.session.ISessionManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
