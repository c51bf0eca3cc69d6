package ref.android.content.pm;

import ref.RefClass;
import ref.RefConstructor;

public class PackageUserState {
    static {
        RefClass.load(PackageUserState.class, "android.content.pm.PackageUserState");
    }

    public static RefConstructor<Object> ctor;
}
