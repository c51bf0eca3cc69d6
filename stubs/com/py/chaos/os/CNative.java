package com.py.chaos.os;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native redirect library, which a plain JVM can't load. It keeps the redirect
 * and keep tables that FileRedirector fills and computes the redirected path from them; mode
 * changes and folder removal are done with Java file calls. The syscall hook itself can't be
 * installed here, installRedirectHookNative only records that it was asked for.
 */
public class CNative {

    /** source prefix -> target prefix, in the order they were added */
    private static final Map<String, String> redirects = new LinkedHashMap<>();
    /** prefixes that are never redirected */
    private static final List<String> keeps = new ArrayList<>();

    public static boolean hookInstalled;
    public static boolean hookOpen;

    public static synchronized void addRedirectPathNative(String src, String dest) {
        redirects.put(src, dest);
    }

    public static synchronized void addKeepPathNative(String path) {
        keeps.add(path);
    }

    public static void installRedirectHookNative(Context context, int sdkInt, int previewSdkInt, boolean hookOpen) {
        CNative.hookOpen = hookOpen;
        hookInstalled = true;
    }

    /** the path a redirected file call would use: the longest matching redirect prefix is replaced, kept paths stay */
    public static synchronized String nativeGetRedirectedPath(String path) {
        if (path == null) {
            return null;
        }
        // "/data/data/pkg" is matched by "/data/data/pkg/" too
        String probe = path.endsWith("/") ? path : path + "/";
        for (String keep : keeps) {
            if (probe.startsWith(keep)) {
                return path;
            }
        }
        String best = null;
        for (String src : redirects.keySet()) {
            if (probe.startsWith(src) && (best == null || src.length() > best.length())) {
                best = src;
            }
        }
        if (best == null) {
            return path;
        }
        String dest = redirects.get(best);
        if (probe.length() == best.length() && !path.endsWith("/")) {
            return dest.endsWith("/") ? dest.substring(0, dest.length() - 1) : dest;
        }
        return dest + path.substring(best.length());
    }

    /** applies the owner and other read/write/execute bits of mode */
    public static int nativeChmod(String path, int mode) {
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        boolean ok = file.setReadable((mode & 0004) != 0, false) && file.setReadable((mode & 0400) != 0, true);
        ok &= file.setWritable((mode & 0002) != 0, false) && file.setWritable((mode & 0200) != 0, true);
        ok &= file.setExecutable((mode & 0001) != 0, false) && file.setExecutable((mode & 0100) != 0, true);
        return ok ? 0 : -1;
    }

    /** removes the folder with everything in it */
    public static int nativeRmDir(String path) {
        return delete(new File(path)) ? 0 : -1;
    }

    private static boolean delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
