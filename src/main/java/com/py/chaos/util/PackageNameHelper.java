/*
 * Rewrites the package names held by a Context and its ContentResolver through reflection
 * wrappers. The context's base and op package names become the host package. The resolver gets the
 * given package, except when the context reports the gsf package, in which case the resolver also
 * gets the host name.
 */
package com.py.chaos.util;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.py.chaos.os.CRuntime;

import ref.android.app.ContextImpl;
import ref.android.content.ContentResolverJBMR2;

public class PackageNameHelper {
    public static void applyPackageName(Context context, String pkg) {
        ContextImpl.mBasePackageName.set(context, CRuntime.hostPkgName);
        ContextImpl.mOpPackageName.set(context, CRuntime.hostPkgName);
        ContentResolver resolver = context.getContentResolver();
        // The check uses the context's reported package name, not pkg, so the outcome depends on
        // what getPackageName returns for this context.
        if (TextUtils.equals("com.google.android.gsf", context.getPackageName())){
            // gsf 的 ContentResolver 使用宿主包名
            ContentResolverJBMR2.mPackageName.set(resolver, CRuntime.hostPkgName);
        } else {
            ContentResolverJBMR2.mPackageName.set(resolver, pkg);
        }
    }
}
