package ref.android.app.backup;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IBackupManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.app.backup.IBackupManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
