package ref.android.content;

import android.os.Bundle;
import android.os.IBinder;

import ref.MethodParams;
import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class Intent {
    public static Class<?> TYPE = RefClass.load(Intent.class, "android.content.Intent");

    public static RefMethod<IBinder> getIBinderExtra;
    public static RefField<Bundle> mExtras;
    @MethodParams({String.class, IBinder.class})
    public static RefMethod<android.content.Intent> putExtra;
}
