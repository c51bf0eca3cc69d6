interface android.accounts.IAccountManagerResponse;
interface android.content.ISyncStatusObserver;
interface android.content.pm.IPackageInstallerCallback;
interface android.content.pm.IPackageInstallerSession;
interface android.database.IContentObserver;
