package ref.android.app;

import ref.RefClass;
import ref.RefField;
import ref.RefMethod;
import ref.RefStaticMethod;

public class ContextImpl {
    static {
        RefClass.load(ContextImpl.class, "android.app.ContextImpl");
    }

    public static RefStaticMethod<Object> getImpl;
    public static RefField<String> mBasePackageName;
    public static RefField<String> mOpPackageName;
    public static RefMethod<Void> setOuterContext;
}
