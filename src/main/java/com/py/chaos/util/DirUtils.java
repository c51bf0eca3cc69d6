/*
 * Creates a directory and any missing parents, returning the same File whether or not creation
 * worked, so callers must check existence themselves.
 */
package com.py.chaos.util;

import java.io.File;

public class DirUtils {
    public static File ensureDir(File dir) {
        try {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    dir.getPath();
                }
            }
        } catch (Exception e) {
            dir.getPath();
            e.printStackTrace();
        }
        return dir;
    }
}
