package ref.android.content.pm;

import ref.RefClass;
import ref.RefField;

public class ApplicationInfoL {
    static {
        RefClass.load(ApplicationInfoL.class, "android.content.pm.ApplicationInfo");
    }

    public static RefField<String> primaryCpuAbi;
}
