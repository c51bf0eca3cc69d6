package ref.android.app;

import android.os.IBinder;

import ref.RefClass;
import ref.RefField;

public class Activity {
    static {
        RefClass.load(Activity.class, "android.app.Activity");
    }

    public static RefField<IBinder> mToken;
}
