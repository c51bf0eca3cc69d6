package ref.android.content.pm;

import java.util.List;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class ParceledListSliceJBMR2 {
    static {
        RefClass.load(ParceledListSliceJBMR2.class, "android.content.pm.ParceledListSlice");
    }

    @MethodParams({List.class})
    public static RefConstructor<Object> ctor;
    @SuppressWarnings("rawtypes")
    public static RefMethod<List> getList;
}
