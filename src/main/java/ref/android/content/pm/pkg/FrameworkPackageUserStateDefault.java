package ref.android.content.pm.pkg;

import ref.RefClass;
import ref.RefConstructor;

public class FrameworkPackageUserStateDefault {
    static {
        RefClass.load(FrameworkPackageUserStateDefault.class, "android.content.pm.pkg.FrameworkPackageUserStateDefault");
    }

    public static RefConstructor<Object> ctor;
}
