/*
 * Reads and writes string and int values in one private SharedPreferences file named chaos, opened
 * through the host context.
 */
package com.py.chaos.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.py.chaos.os.CRuntime;

public class PrefsUtils {
    public static SharedPreferences getPreferences() {
        return CRuntime.hostContext.getSharedPreferences("chaos", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when this returns, but the calling
        // thread waits until then.
        editor.commit();
    }

    public static String getString(String key) {
        SharedPreferences sp = getPreferences();
        // A missing key returns an empty string, not null.
        return sp.getString(key, "");
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key, int defaultV) {
        SharedPreferences sp = getPreferences();
        return sp.getInt(key, defaultV);
    }
}
