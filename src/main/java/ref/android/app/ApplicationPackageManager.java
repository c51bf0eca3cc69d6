package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class ApplicationPackageManager {
    static {
        RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    }

    public static RefField<IInterface> mPM;
}
