package ref.android.os;

import ref.RefClass;
import ref.RefStaticObject;

public class Build {
    static {
        RefClass.load(Build.class, "android.os.Build");
    }

    public static RefStaticObject<String> PRODUCT;
}
