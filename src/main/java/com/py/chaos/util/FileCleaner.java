/*
 * Deletes files and directory trees, and on a plugin's first run clears one data folder for
 * packages listed in packagesToClean.
 */
package com.py.chaos.util;

import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileCleaner {
    final static List<String> protectedDirs = new ArrayList<>();
    static {
        protectedDirs.add("lib");
        protectedDirs.add("databases");
        protectedDirs.add("MicroMsg");
        protectedDirs.add("files");
        protectedDirs.add("shared_prefs");
    }

    /**
     * Works depth-first, deleting children before their directory. The first failure stops the
     * walk and returns false, leaving the rest in place. A missing root also gives false.
     */
    public static boolean deleteRecursively(File root) {
        if (!root.exists()) {
            return false;
        }
        if (root.isDirectory()) {
            for (String child : root.list()) {
                if (!deleteRecursively(new File(root, child))) {
                    return false;
                }
            }
        }
        return root.delete();
    }

    /**
     * Empty here, so the cleanup only acts for packages that other code adds.
     */
    static Set<String> packagesToClean = new HashSet<>();
    public static void cleanupMmkvOnFirstRun() {
        if (packagesToClean.contains(CRuntime.PLUGIN_PACKAGE)) {
            // The flag defaults to 1, so a fresh install counts as a first run. It is set to 0
            // before deleting, so the folder is cleared at most once even if the delete fails.
            int value = PrefsUtils.getInt("INSTALL_FIRST_RUN", 1);
            if (1 == value) {
                PrefsUtils.putInt("INSTALL_FIRST_RUN", 0);
                File mmkvDir = new File(AccountFiles.getDataDir(CRuntime.PLUGIN_PACKAGE), "files/mmkv/common");
                deleteRecursively(mmkvDir);
            }
        }
    }
}
