package ref.android.net;

import ref.RefClass;
import ref.RefStaticObject;

public class TetheringManager {
    static {
        RefClass.load(TetheringManager.class, "android.net.TetheringManager");
    }

    public static RefStaticObject<Integer> TETHER_ERROR_NO_ERROR;
}
