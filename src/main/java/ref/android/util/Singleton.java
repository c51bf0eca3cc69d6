package ref.android.util;

import ref.RefClass;
import ref.RefField;

public class Singleton {
    static {
        RefClass.load(Singleton.class, "android.util.Singleton");
    }

    public static RefField<Object> mInstance;
}
