package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class RestrictionsManager {
    static {
        RefClass.load(RestrictionsManager.class, "android.content.RestrictionsManager");
    }

    public static RefField<IInterface> mService;
}
