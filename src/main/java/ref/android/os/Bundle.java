package ref.android.os;

import ref.MethodParams;
import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class Bundle {
    public static Class<?> TYPE = RefClass.load(Bundle.class, "android.os.Bundle");

    public static RefField<Boolean> mAllowFds;
    @MethodParams({boolean.class})
    public static RefMethod<Void> setDefusable;
}
