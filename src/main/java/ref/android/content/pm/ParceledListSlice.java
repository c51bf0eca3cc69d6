package ref.android.content.pm;

import java.util.List;

import ref.RefClass;
import ref.RefMethod;

public class ParceledListSlice {
    static {
        RefClass.load(ParceledListSlice.class, "android.content.pm.ParceledListSlice");
    }

    public static RefMethod<List<?>> getList;
}
