package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticObject;

public class WindowManagerGlobal {
    static {
        RefClass.load(WindowManagerGlobal.class, "android.view.WindowManagerGlobal");
    }

    public static RefStaticObject<Integer> ADD_STARTING_NOT_NEEDED;
    public static RefStaticObject<IInterface> sWindowManagerService;
}
