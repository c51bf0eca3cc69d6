package ref.android.content.pm;

import android.content.pm.IPackageInstallerSession;

import ref.RefClass;
import ref.RefField;

public class PackageInstallerSession {
    static {
        RefClass.load(PackageInstallerSession.class, "android.content.pm.PackageInstaller$Session");
    }

    public static RefField<IPackageInstallerSession> mSession;
}
