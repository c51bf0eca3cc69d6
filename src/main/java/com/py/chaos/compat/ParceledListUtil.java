package com.py.chaos.compat;

import android.content.pm.ParceledListSlice;

import java.lang.reflect.Method;
import java.util.List;

import ref.android.content.pm.ParceledListSliceJBMR2;

/** Package-manager methods hand lists back as a ParceledListSlice: tells which ones do and wraps lists into one. */
public class ParceledListUtil {

    public static boolean isParceledListReturn(Method method) {
        return ParceledListSlice.class.isAssignableFrom(method.getReturnType());
    }

    public static Object toParceledList(List<?> list) {
        return ParceledListSliceJBMR2.ctor.newInstance(list);
    }
}
