package com.py.chaos.plug.helper.obb;

import android.content.Context;

import java.io.File;

// Tells whether a package has OBB files in the shared Android/obb folder.
public class ObbDirChecker {

    public static boolean hasObbFolder(Context context, String packageName) {
        File obbDir = context.getObbDir();
        if (obbDir == null || packageName == null) {
            return false;
        }
        return new File(obbDir.getParentFile(), packageName).isDirectory();
    }
}
