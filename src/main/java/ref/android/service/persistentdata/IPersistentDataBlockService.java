package ref.android.service.persistentdata;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IPersistentDataBlockService {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.service.persistentdata.IPersistentDataBlockService$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
