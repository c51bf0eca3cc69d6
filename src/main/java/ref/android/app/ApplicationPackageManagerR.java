package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class ApplicationPackageManagerR {
    static {
        RefClass.load(ApplicationPackageManagerR.class, "android.app.ApplicationPackageManager");
    }

    public static RefField<IInterface> mPermissionManager;
}
