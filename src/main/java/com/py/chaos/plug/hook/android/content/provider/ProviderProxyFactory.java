package com.py.chaos.plug.hook.android.content.provider;

import android.content.AttributionSource;
import android.content.ContentProviderNative;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.IInterface;
import android.provider.Downloads;
import android.text.TextUtils;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CDownloadRequest;
import com.py.chaos.plug.manager.DownloadManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// Wraps the IContentProvider a clone acquires so that its calls carry a calling package the provider accepts.
public class ProviderProxyFactory {

    /** a system provider: the calls are made as the host; the downloads provider is the host's wrapped one, and each download inserted is recorded */
    public static IInterface wrapSystemProvider(Context context, String authority, IInterface provider) {
        boolean downloads = TextUtils.equals(authority, "downloads");
        if (downloads) {
            provider = ContentProviderNative.asInterface(DownloadManager.getInstance().getWrappedProvider2(provider.asBinder()));
        }
        return wrap(provider, CRuntime.hostPkgName, downloads);
    }

    /** a provider of the clone itself, running in another clone process: the calls are made as the clone */
    public static IInterface wrapPluginProvider(Context context, String pkg, IInterface provider, String authority) {
        return wrap(provider, pkg, false);
    }

    private static IInterface wrap(final IInterface provider, final String pkg, final boolean downloads) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = provider.getClass(); c != null; c = c.getSuperclass()) {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        return (IInterface) Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length > 0) {
                            // the calling package is the first argument, as an AttributionSource from Android 12 on
                            if (args[0] instanceof String) {
                                args[0] = pkg;
                            } else if (SdkChecks.isAndroid12OrLater() && args[0] instanceof AttributionSource) {
                                args[0] = new AttributionSource.Builder((AttributionSource) args[0]).setPackageName(pkg).build();
                            }
                        }
                        if (downloads && "insert".equals(method.getName())) {
                            // the device keeps the package to notify only when it is the caller's: the host's, under which the clone's receivers run
                            for (Object arg : args) {
                                if (arg instanceof ContentValues && ((ContentValues) arg).containsKey(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE)) {
                                    ((ContentValues) arg).put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, pkg);
                                }
                            }
                        }
                        try {
                            Object result = method.invoke(provider, args);
                            if (downloads && result instanceof Uri && "insert".equals(method.getName())) {
                                DownloadManager.getInstance().enqueue2(new CDownloadRequest(ContentUris.parseId((Uri) result)));
                            }
                            return result;
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
