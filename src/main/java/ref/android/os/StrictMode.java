package ref.android.os;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class StrictMode {
    static {
        RefClass.load(StrictMode.class, "android.os.StrictMode");
    }

    public static RefStaticObject<Integer> DETECT_VM_FILE_URI_EXPOSURE;
    public static RefStaticObject<Integer> PENALTY_DEATH_ON_FILE_URI_EXPOSURE;
    public static RefStaticMethod<Void> disableDeathOnFileUriExposure;
    public static RefStaticObject<Integer> sVmPolicyMask;
}
