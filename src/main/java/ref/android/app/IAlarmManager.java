package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IAlarmManager {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.app.IAlarmManager$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
