package ref.android.app.job;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IJobScheduler {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.app.job.IJobScheduler$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
