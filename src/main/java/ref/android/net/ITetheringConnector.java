package ref.android.net;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class ITetheringConnector {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.net.ITetheringConnector$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
