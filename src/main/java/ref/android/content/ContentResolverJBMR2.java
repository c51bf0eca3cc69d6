package ref.android.content;

import ref.RefClass;
import ref.RefField;

public class ContentResolverJBMR2 {
    static {
        RefClass.load(ContentResolverJBMR2.class, "android.content.ContentResolver");
    }

    public static RefField<String> mPackageName;
}
