package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;

public class IContentService {
    public static class Stub {
        static {
            RefClass.load(Stub.class, "android.content.IContentService$Stub");
        }

        public static RefStaticMethod<IInterface> asInterface;
    }
}
