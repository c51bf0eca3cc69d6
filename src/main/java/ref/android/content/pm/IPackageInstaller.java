package ref.android.content.pm;

import ref.RefClass;

public class IPackageInstaller {
    public static Class<?> TYPE = RefClass.load(IPackageInstaller.class, "android.content.pm.IPackageInstaller");
}
