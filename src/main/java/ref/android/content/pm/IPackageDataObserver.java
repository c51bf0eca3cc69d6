package ref.android.content.pm;

import ref.RefClass;
import ref.RefMethod;

public class IPackageDataObserver {
    static {
        RefClass.load(IPackageDataObserver.class, "android.content.pm.IPackageDataObserver");
    }

    public static RefMethod<Void> onRemoveCompleted;
}
