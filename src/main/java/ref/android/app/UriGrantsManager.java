package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class UriGrantsManager {
    static {
        RefClass.load(UriGrantsManager.class, "android.app.UriGrantsManager");
    }

    public static RefStaticObject<Object> IUriGrantsManagerSingleton;
    public static RefStaticMethod<IInterface> getService;
}
