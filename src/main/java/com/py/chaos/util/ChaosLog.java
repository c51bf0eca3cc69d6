/*
 * Formats arguments, bundles and exceptions into text and writes them to the Android log under a
 * prefixed tag when logging is switched on. toLogString and intentOrBundleToString feed
 * bundleToString. logError and logErrorWithStack pass through println, which is the single gate on
 * the enabled flag and the place where the tag and the runtime's log prefix are added.
 */
package com.py.chaos.util;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.util.Log;

import com.py.chaos.os.CRuntime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ChaosLog {
    /**
     * False by default. While it is false, println writes nothing, though callers still pay for
     * building the message text.
     */
    public static boolean enabled;

    /**
     * Joins the arguments with single spaces. Arrays, lists and ParceledListSlice contents are
     * shown element by element with Arrays.toString, and a null argument prints as "null". Only
     * one level is expanded, so arrays nested inside an array print as identity strings.
     */
    public static String toLogString(Object... args) {
        StringBuilder sb = new StringBuilder();
        boolean begining = true;
        for (Object arg : args) {
            if (begining) {
                begining = false;
            } else {
                sb.append(" ");
            }
            if (arg instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) arg));
            } else if (arg instanceof List<?>) {
                sb.append(Arrays.toString(((List<?>) arg).toArray()));
            } else if (arg instanceof ParceledListSlice) {
                ParceledListSlice slice = (ParceledListSlice) arg;
                // The slice's list is fetched through a reflection wrapper rather than the public
                // API.
                sb.append(Arrays.toString(ref.android.content.pm.ParceledListSlice.getList.invoke(slice).toArray()));
            } else if (arg instanceof Bundle) {
                sb.append(bundleToString((Bundle) arg));
            } else {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    public static void logError(String tag, String message) {
        println(Log.ERROR, tag, message);

    }

    public static void logErrorWithStack(String tag, String message, Throwable e) {
        println(Log.ERROR, tag, message + "\n" + getStackTraceText(e));
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Bundle{");
                boolean begining = true;
                try {
                    // Reading a value can unparcel the bundle, which throws when a stored
                    // Parcelable's class isn't visible to the bundle's current class loader.
                    for (String key : bundle.keySet()) {
                        if (!begining) {
                            sb.append(",");
                        } else {
                            begining = false;
                        }
                        sb.append(key + ":");
                        Object value = bundle.get(key);
                        // String arrays are expanded so they print their contents instead of an
                        // identity string.
                        if (value instanceof String[]) {
                            value = Arrays.toString((String[]) value);
                        }
                        sb.append(value);
                    }
                } catch (Throwable e) {
                    // Starts over with an empty buffer so a partly written first pass doesn't leak
                    // into the output, then retries with the runtime context's class loader. If
                    // this retry also throws, the outer catch returns an error marker followed by
                    // the stack trace.
                    sb = new StringBuilder();
                    sb.append("Bundle{");
                    begining = true;
                    bundle.setClassLoader(CRuntime.getContext().getClassLoader());
                    for (String key : bundle.keySet()) {
                        if (!begining) {
                            sb.append(",");
                        } else {
                            begining = false;
                        }
                        sb.append(key + ":");
                        Object value = bundle.get(key);
                        if (value instanceof String[]) {
                            value = Arrays.toString((String[]) value);
                        }
                        sb.append(value);
                    }
                }
                sb.append("}");
                return sb.toString();
            } catch (Throwable e) {
                return "{异常}" + getStackTraceText(e);
            }
        }
        return null;
    }

    /**
     * Returns the extras for an Intent and the bundle itself for a Bundle. Null and any other type
     * give null.
     */
    public static String intentOrBundleToString(Object intentOrBundle) {
        if (intentOrBundle != null) {
            if (intentOrBundle instanceof Intent) {
                return bundleToString(((Intent) intentOrBundle).getExtras());
            } else if (intentOrBundle instanceof Bundle) {
                return bundleToString((Bundle) intentOrBundle);
            }
        }
        return null;
    }

    /**
     * Falls back to an empty string if formatting the trace fails, so callers can always
     * concatenate the result.
     */
    public static String getStackTraceText(Throwable e) {
        try {
            return Log.getStackTraceString(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Write raw log.
     *
     * @param priority The priority/type of this log message
     * @param tag      Used to identify the source of a log message.
     * @param message  The message you would like logged.
     */
    public static void println(int priority, String tag, String message) {
        if (enabled) {
            try {
                // The tag becomes "Chaos-" plus the given tag, and the message is prefixed with
                // the runtime's log prefix and a space.
                Log.println(priority, "Chaos-" + tag, CRuntime.getLogPrefix() + " " + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
