package ref.android.os;

import ref.RefClass;
import ref.RefStaticMethod;

public class UserHandle {
    public static Class<?> TYPE = RefClass.load(UserHandle.class, "android.os.UserHandle");

    public static RefStaticMethod<Integer> getCallingUserId;
    public static RefStaticMethod<Integer> getUserId;
}
