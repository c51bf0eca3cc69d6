/*
 * Sets up and exposes native path redirection for a virtual app, plus small file and stream
 * helpers. setupRedirects runs once per process: it detects packers first, then registers redirect
 * pairs from the real per-package data paths to the virtual account directories and optionally
 * isolates shared storage. It finally installs the native hook with a flag derived from the packer
 * result. The path, chmod and directory removal helpers delegate directly to CNative.
 */
package com.py.chaos.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.system.ErrnoException;
import android.system.Os;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CNative;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CPackageLite;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileRedirector {

    /**
     * Guards setupRedirects. Once set, later calls do nothing, even for a different package.
     */
    static boolean redirectsInstalled;

    /**
     * Does nothing before Android 5, where Os is unavailable, and skips null or already invalid
     * descriptors.
     */
    public static void closeFd(FileDescriptor fd) {
        if (SdkChecks.isAndroid5OrLater()) {
            if (fd != null) {
                if (fd.valid()) {
                    try {
                        Os.close(fd);
                    } catch (ErrnoException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void chmodPath(String path, int mode) {
        CNative.nativeChmod(path, mode);
    }

    public static String getRedirectedPath(String src) {
        return resolveRedirect(src);
    }

    public static String resolveRedirect(String pathIn) {
        return CNative.nativeGetRedirectedPath(pathIn);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies until read returns 0 or -1, then closes both streams in all cases, so callers must
     * not reuse them. Errors are printed, not thrown.
     */
    public static void copyStream(InputStream ins, OutputStream outs) {
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = ins.read(buffer)) > 0) {
                outs.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ins);
            closeQuietly(outs);
        }
    }

    /** the size in bytes of a file or of a folder's whole tree */
    public static void computeSize(CPackageManagerService.PackageSizeTask.SizeCallback callback, File file) {
        callback.onSize(lengthOf(file));
    }

    /**
     * Files add their own length, and directories add the sum of their children, since listFiles
     * is null for a plain file. Example: a folder holding a 100-byte file, a 200-byte file and an
     * empty subfolder gives 300.
     */
    private static long lengthOf(File file) {
        long length = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                length += lengthOf(child);
            }
        }
        return length;
    }

    public static void removeDir(String strDir) {
        CNative.nativeRmDir(strDir);
    }

    public static void setupRedirects(Context context, CPackageLite pkg, ApplicationInfo appInfo) {
        if (!redirectsInstalled) {
            // The flag is set before any work, so a failure later in this method still counts as
            // the one attempt.
            redirectsInstalled = true;
            // Must run before installRedirectHookNative below, whose last argument comes from
            // isPacked.
            PackerDetector.detectPacking(pkg.packageName, appInfo.name);
            // The /data/data and /data/user/0 forms of the app's data path map to the same virtual
            // data dir. Each source and target ends in '/' so the pair is given as directory
            // prefixes.
            CNative.addRedirectPathNative("/data/data/" + pkg.packageName + "/", AccountFiles.getDataDir(pkg.packageName).getAbsolutePath() + "/");
            CNative.addRedirectPathNative("/data/user/0/" + pkg.packageName + "/", AccountFiles.getDataDir(pkg.packageName).getAbsolutePath() + "/");
            CNative.addRedirectPathNative("/data/user_de/0/" + pkg.packageName + "/", AccountFiles.getDeDataDir(pkg.packageName).getAbsolutePath() + "/");
            // When shared storage is not isolated, only the app's own external Android/data folder
            // is redirected.
            if (!CRuntime.virtualDevice.isSdcardIsolated()) {
                CNative.addRedirectPathNative("/storage/emulated/0/Android/data/" + pkg.packageName + "/", AccountFiles.getExternalDataDir(pkg.packageName).getAbsolutePath() + "/");
            }

            // Other apps see com.google.android.gms device-protected data in a shared virtual dir.
            // That package itself instead gets the gsf data path mapped, creating its virtual dir
            // first.
            if (!"com.google.android.gms".equals(pkg.packageName)) {
                CNative.addRedirectPathNative("/data/user_de/0/com.google.android.gms/", AccountFiles.getSharedDeDataDir("com.google.android.gms").getAbsolutePath() + "/");
            } else {
                File file = AccountFiles.getDataDir("com.google.android.gsf");
                if (!file.exists()) {
                    file.mkdirs();
                }
                CNative.addRedirectPathNative("/data/user/0/com.google.android.gsf/", AccountFiles.getDataDir("com.google.android.gsf").getAbsolutePath() + "/");
            }

            // A package-specific mapping sends one top-level shared-storage folder to a dedicated
            // account directory.
            if ("com.gbwhatsapp".equals(pkg.packageName)) {
                CNative.addRedirectPathNative("/storage/emulated/0/DELTA/", AccountFiles.getDeltaDir().getAbsolutePath() + "/");
            }

            // When storage is isolated, all of /sdcard and /storage/emulated/0 map to a
            // per-package folder. The target folder and several common media folders are
            // registered as keep paths with the native layer.
            if (CRuntime.virtualDevice.isSdcardIsolated()) {
                File file = AccountFiles.getSdcardDir(pkg.packageName);
                if (!file.exists()) {
                    file.mkdirs();
                }

                String sdcardPath = file.getAbsolutePath() + "/";
                CNative.addRedirectPathNative("/sdcard/", sdcardPath);
                CNative.addRedirectPathNative("/storage/emulated/0/", sdcardPath);
                CNative.addKeepPathNative(sdcardPath);
                CNative.addKeepPathNative("/storage/emulated/0/DCIM/");
                CNative.addKeepPathNative("/storage/emulated/0/相机/");
                CNative.addKeepPathNative("/storage/emulated/0/截屏/");
                CNative.addKeepPathNative("/storage/emulated/0/Pictures/");
                CNative.addKeepPathNative("/storage/emulated/0/Screenshots/");
                CNative.addKeepPathNative("/storage/emulated/0/Music/");
                CNative.addKeepPathNative("/storage/emulated/0/Images/");
            }
            // The final flag is true unless isPacked reported a packer.
            CNative.installRedirectHookNative(context,
                    CRuntime.SDK_INT, CRuntime.PREVIEW_SDK_INT,
                    !PackerDetector.isPacked());
        }
    }
}
