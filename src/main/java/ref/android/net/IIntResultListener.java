package ref.android.net;

import ref.RefClass;
import ref.RefMethod;

public class IIntResultListener {
    static {
        RefClass.load(IIntResultListener.class, "android.net.IIntResultListener");
    }

    public static RefMethod<Void> onResult;
}
