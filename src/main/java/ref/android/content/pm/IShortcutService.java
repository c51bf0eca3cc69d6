package ref.android.content.pm;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IShortcutService {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.content.pm.IShortcutService$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
