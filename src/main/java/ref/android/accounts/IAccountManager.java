package ref.android.accounts;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IAccountManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.accounts.IAccountManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
