package ref.com.android.internal.policy;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticObject;

public class PhoneWindow {
    static {
        RefClass.load(PhoneWindow.class, "com.android.internal.policy.PhoneWindow");
    }

    public static class WindowManagerHolder {
        static {
            RefClass.load(WindowManagerHolder.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
        }

        public static RefStaticObject<IInterface> sWindowManager;
    }
}
