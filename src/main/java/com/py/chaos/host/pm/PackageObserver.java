package com.py.chaos.host.pm;

/**
 * Listener for changes of the packages installed in the virtual package manager; registered with
 * CPackageManagerService.addPackageObserver and called on its save handler thread.
 */
public interface PackageObserver {

    /** a package was installed; z is the flag passed along by the installer */
    void onPluginPackageAdded(String packageName, boolean z);

    /** a package was removed; dataRemoved tells whether its data went too */
    void onPluginPackageRemoved(String packageName, boolean dataRemoved);

    /** a package was replaced by a newer version */
    void onPluginPackageReplaced(String packageName);

    /** a system package was upgraded automatically */
    void onPluginAutoUpgradeSystemPackage(String packageName, boolean z);
}
