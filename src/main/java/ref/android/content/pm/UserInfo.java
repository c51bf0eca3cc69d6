package ref.android.content.pm;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefStaticObject;

public class UserInfo {
    public static Class<?> TYPE = RefClass.load(UserInfo.class, "android.content.pm.UserInfo");

    public static RefStaticObject<Integer> FLAG_PRIMARY;
    @MethodParams({int.class, String.class, int.class})
    public static RefConstructor<Object> ctor;
}
