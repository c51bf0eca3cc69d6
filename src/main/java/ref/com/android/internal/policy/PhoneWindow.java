package ref.com.android.internal.policy;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticObject;

public class PhoneWindow {
    static {
        RefClass.load(PhoneWindow.class, "com.android.internal.policy.PhoneWindow");
    }

    public static RefStaticObject<IInterface> sWindowManager;
}
