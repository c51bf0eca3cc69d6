package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class ClipboardManager {
    static {
        RefClass.load(ClipboardManager.class, "android.content.ClipboardManager");
    }

    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
