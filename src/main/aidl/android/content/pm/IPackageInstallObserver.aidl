package android.content.pm;

/**
 * Legacy install observer (removed from the framework in later releases).
 * Same descriptor and transaction as the historical framework interface.
 */
oneway interface IPackageInstallObserver {
    void packageInstalled(in String packageName, int returnCode);
}
