package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticObject;

public class ContentResolver {
    static {
        RefClass.load(ContentResolver.class, "android.content.ContentResolver");
    }

    public static RefStaticObject<IInterface> sContentService;
}
