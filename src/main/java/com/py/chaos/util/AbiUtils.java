/*
 * Works out whether an app should run as 64-bit on ARM from the ABI names under lib/ in its APK
 * and the platform's supported ABI lists. readApkAbis turns the APK's native library entries into
 * a set of ABI directory names, and checkApkAbis reduces that set to a 32-bit flag and a 64-bit
 * flag. is64BitApp uses those flags only when the app's recorded primary CPU ABI is missing.
 * getSupportedAbis exposes the platform lists by bitness.
 */
package com.py.chaos.util;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.py.chaos.os.CApp;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ref.android.content.pm.ApplicationInfoL;

public class AbiUtils {
    /**
     * Index 0 is true when any armeabi or armeabi-v7a library is present, index 1 when arm64-v8a
     * is. Both stay false if the APK can't be read or has no native libraries, so callers can't
     * tell a read failure from an APK without native code.
     */
    public static boolean[] checkApkAbis(String sourceDir) {
        boolean ret[] = new boolean[2];
        String sourceDirLog = "安装 sourceDir = " + sourceDir;
        Set<String> apkAbis = readApkAbis(sourceDir);
        String abisLog = "安装 apkAbis = " + apkAbis;
        if (apkAbis != null) {
            ret[0] = apkAbis.contains("armeabi") || apkAbis.contains("armeabi-v7a");
            ret[1] = apkAbis.contains("arm64-v8a");
        }
        return ret;
    }

    /**
     * 解析apk包中libs下存在的abi平台信息
     *
     * @param apkPath apk文件路径
     * @return 返回null表示解析异常, 返回空集合表示无abi平台信息
     */
    private static Set<String> readApkAbis(final String apkPath) {
        Set<String> set = null;
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            set = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                //lib文件名带有../的条目直接跳过
                if (name.contains("../")) {
                    continue;
                }
                // Keeps only files named lib/<dir>/...so. The indexOf from position 4 requires a
                // second slash after "lib/", so a bare lib/x.so is skipped.
                if (!name.startsWith("lib/") || zipEntry.isDirectory() || !name.endsWith(".so") || name.indexOf("/", 4) < 0) {
                    continue;
                }
                // Takes the text between the first and last slash, so lib/arm64-v8a/libfoo.so
                // gives arm64-v8a, while a deeper path like lib/a/b/c.so gives a/b.
                name = name.substring(name.indexOf("/") + 1, name.lastIndexOf("/"));
                set.add(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure discards the partial set, giving null rather than an incomplete
            // answer.
            set = null;
        }
        return set;
    }

    /**
     * Returns null before Lollipop because the per-bitness ABI lists only exist from that level.
     */
    public static String[] getSupportedAbis(boolean is64Bit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (is64Bit) {
            return Build.SUPPORTED_64_BIT_ABIS;
        }
        return Build.SUPPORTED_32_BIT_ABIS;
    }

    public static boolean is64BitApp(ApplicationInfo applicationInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HashSet<String> supported64BitAbis = new HashSet<>(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
                // primaryCpuAbi is read through a reflection wrapper. If the field is absent, the
                // NoSuchFieldError below makes the answer 32-bit.
                String primaryCpuAbi = ApplicationInfoL.primaryCpuAbi.get(applicationInfo);
                String abiLog = "启动 安装 primaryCpuAbi = " + primaryCpuAbi;
                if (primaryCpuAbi == null) {
                    boolean[] apkAbiSupport = checkApkAbis(applicationInfo.publicSourceDir);
                    StringBuilder builder = new StringBuilder();
                    builder.append("启动 安装")
                            .append(" 从apk文件得到abi")
                            .append(" 32位(").append(apkAbiSupport[0] ? "支持" : "不支持").append(")")
                            .append(" 64位(").append(apkAbiSupport[1] ? "支持" : "不支持").append(")");
                    builder.toString();
                    // The answer is taken from the APK only when it ships exactly one family. With
                    // both families or none, the host's own primary ABI is used, so the app
                    // follows the host's bitness.
                    if ((apkAbiSupport[0] && apkAbiSupport[1])
                            || (!apkAbiSupport[0] && !apkAbiSupport[1])) {
                        //此时直接使用宿主当前位数的abi
                        primaryCpuAbi = ApplicationInfoL.primaryCpuAbi.get(CApp.get().getApplicationInfo());
                    } else {
                        if (apkAbiSupport[0]) {
                            return false;
                        } else if (apkAbiSupport[1]) {
                            return true;
                        }
                    }
                }
                // Example: a primaryCpuAbi of arm64-v8a on a device listing it among its 64-bit
                // ABIs gives true. A null host ABI gives false.
                return supported64BitAbis.contains(primaryCpuAbi);
            }
        } catch (NoSuchFieldError ignore) {
            //字段获取不到时按不支持64位处理
        }
        return false;
    }
}
